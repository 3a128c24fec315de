package VelviMex;

/**
 * A statement given to a database connection to prepare; its users only pass it along.
 */
public class StatementRequest
{
}
