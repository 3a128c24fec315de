package VelviMex;

/**
 * The result of running a prepared statement on a database connection; its users only pass it along.
 */
public class ExecutionResult
{
}
