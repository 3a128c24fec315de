package VelviMex;

/**
 * The mutation builder under the name some callers use for its option keys; see
 * {@link GraphQlArguments}.
 */
public abstract class BaseMutation extends GraphQlArguments
{
}
