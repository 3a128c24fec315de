package VelviMex;

/**
 * Turns an expression into a query executor.
 */
public interface ValueConverter {
  QueryExecutor convert(Expression expression) throws Exception;

  /** The compiled executor of the expression (see {@link #convert}). */
  default QueryExecutor compile(Expression expression) throws Exception {
    return convert(expression);
  }

  /** The value as text, or dflt for null. */
  static String asString(Object value, String dflt) {
    return ValueFormatter.toText(value, dflt);
  }

  static String toText(Object value, String dflt) {
    return ValueFormatter.toText(value, dflt);
  }
}
