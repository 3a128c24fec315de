package VelviMex;

/**
 * Turns an expression into a query executor.
 */
public interface ValueConverter {
  QueryExecutor convert(Expression expression) throws Exception;
}
