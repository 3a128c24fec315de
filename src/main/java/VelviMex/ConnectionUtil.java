package VelviMex;

import java.util.Hashtable;

/**
 * Static helpers that read and change connection properties.
 */
public class ConnectionUtil
{
  /**
   * The value of the property, read without regard to case.
   */
  public static String getProperty(Connection2 connection, String name)
  {
    return connection.getProperty(name);
  }

  /**
   * Sets a property in a lowercase-keyed property table; a null value removes it.
   */
  public static void setProperty(Hashtable<String, String> properties, String name, String value)
  {
    if (value == null)
      properties.remove(name.toLowerCase());
    else
      properties.put(name.toLowerCase(), value);
  }

  /**
   * n bytes from a cryptographically strong random source (handshake seeds).
   */
  public static byte[] nextBytes(int n)
  {
    byte[] bytes = new byte[n];
    new java.security.SecureRandom().nextBytes(bytes);
    return bytes;
  }

  /** The HTTP settings of the operation's connection (see Names.createHttpOptions). */
  public static HttpOptions getRequestOptions(ExecutionContext context)
  {
    Object connection = context == null ? null : context.get("connection");
    return connection instanceof ConnectionSettings ? Names.createHttpOptions((ConnectionSettings) connection) : new HttpOptions();
  }

  /** Writes the connection's properties into the record (names in lower case). */
  public static void applyConnection(JsonObject record, ConnectionSettings connection) throws ProtocolException
  {
    Hashtable<String, String> properties = connection.getProperties();
    for (String name : properties.keySet())
      ((ValueMap) record).put(name, properties.get(name));
  }

  /** Whether the operation runs as a dry run (attribute "dryrun" true): no waits, one item a batch. */
  public static boolean isDryRun(ExecutionContext context)
  {
    return context != null && Boolean.TRUE.equals(context.get("dryrun"));
  }

  /** A value kept in the connection's state (see ConnectionSettings.getContext), or null. */
  public static Object getValue(ConnectionContext context, String key)
  {
    return context.getProperties().get(key);
  }

  /** Keeps a value in the connection's state; a null value removes it. */
  public static void setValue(ConnectionContext context, String key, Object value)
  {
    if (value == null)
      context.getProperties().remove(key);
    else
      context.getProperties().put(key, value);
  }
  /** The columns of the table's model; an unknown table is an error. */
  public static FieldCollector getTableColumns(ShopifySettings settings, String table) throws ProtocolException
  {
    return Names.getFieldCollector(settings, table);
  }

  /** The column of the collector with the given name, with no table qualifier. */
  public static ColumnDefinition2 findColumn(String name, FieldCollector columns) throws ProtocolException
  {
    return findColumn(null, name, columns);
  }

  /** The column of the collector with the given name (see Names.findColumn). */
  public static ColumnDefinition2 findColumn(String qualifier, String name, FieldCollector columns) throws ProtocolException
  {
    return Names.findColumn(qualifier, name, columns);
  }

  /** Resolves a comparison's column and constant value(s) as Names.resolveComparison does. */
  public static boolean extractArgument(ComparisonPredicate predicate, ResolvedOperand arg, ResolvedOperand value, FieldCollector columns, Operator op, Object unused) throws ProtocolException
  {
    return Names.resolveComparison(predicate, arg, value, columns, op, unused);
  }
}
