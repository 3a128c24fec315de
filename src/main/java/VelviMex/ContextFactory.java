package VelviMex;

/**
 * The context factory under the name some callers use; see {@link ExecutionContextFactory}.
 */
public class ContextFactory extends ExecutionContextFactory
{
}
