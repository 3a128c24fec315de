package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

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
    // Keys are stored in lower case, so "Timeout" and "timeout" name one entry; a null value
    // removes either spelling.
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
    // A fresh SecureRandom for each call. n of 0 gives an empty array; a negative n throws
    // NegativeArraySizeException.
    new java.security.SecureRandom().nextBytes(bytes);
    return bytes;
  }

  /** The HTTP settings of the operation's connection (see Names.createHttpOptions). */
  public static HttpOptions getRequestOptions(ExecutionContext context)
  {
    // A null context, or a "connection" attribute that is not ConnectionSettings, gives default
    // HttpOptions rather than an error.
    Object connection = context == null ? null : context.get("connection");
    return connection instanceof ConnectionSettings ? Names.createHttpOptions((ConnectionSettings) connection) : new HttpOptions();
  }

  /** Writes the connection's properties into the record (names in lower case). */
  public static void applyConnection(JsonObject record, ConnectionSettings connection) throws ProtocolException
  {
    Hashtable<String, String> properties = connection.getProperties();
    // The record must be a ValueMap, or the cast throws ClassCastException.
    for (String name : properties.keySet())
      ((ValueMap) record).put(name, properties.get(name));
  }

  /** Whether the operation runs as a dry run (attribute "dryrun" true): no waits, one item a batch. */
  public static boolean isDryRun(ExecutionContext context)
  {
    // Only a Boolean TRUE counts; a string "true", a missing attribute or a null context all give
    // false.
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
    // Keys are used as given, so unlike setProperty this is case-sensitive.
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

  /**
   * The arguments of the stored procedure: its model's columns in order, each with its
   * properties; other:direction "input" gives kind 1, "inputoutput" 3, anything else 4 (output).
   */
  public static ArgumentList getArguments(ExecutionContext context, String catalog, String schema, String name) throws BaseException
  {
    DataConnection connection = (DataConnection) context.getAttribute("connection");
    ProcedureInfo[] found = connection.findProcedures(catalog, schema, name);
    // When several procedures match, only the first one's model is used.
    if (found.length == 0)
      throw new ProtocolException("schema", "The stored procedure " + name + " does not exist.");
    ArgumentList arguments = new ArgumentList();
    // Pre-incremented below, so the first argument gets ordinal 1.
    int ordinal = 0;
    for (ColumnDefinition2 column : found[0].getModel().getColumns())
    {
      String direction = column.getProperty("other:direction");
      // A missing direction (null) matches neither name and so gives 4, output.
      int kind = "input".equalsIgnoreCase(direction) ? 1 : "inputoutput".equalsIgnoreCase(direction) ? 3 : 4;
      java.util.ArrayList<String> options = new java.util.ArrayList<String>();
      // options alternates key and value, e.g. [k1, v1, k2, v2], in the property table's key
      // order.
      for (String key : column.properties.keySet())
      {
        options.add(key);
        options.add(column.properties.get(key));
      }
      arguments.add(new ArgumentDescriptor(++ordinal, column.getTypeName(), catalog, schema, name, column.getName(), kind,
        column.getDataType(), column.getPrecision(), column.getColumnSize(), column.getScale(), column.isNullable(),
        column.isRequired(), null, null, options));
    }
    return arguments;
  }

  /** The name of the change kind, as error messages give it: "insert", "update", ... */
  public static String getOperationName(MutationType operation)
  {
    // The enum constant's name in lower case, e.g. INSERT gives "insert"; null gives "unknown".
    return operation == null ? "unknown" : operation.name().toLowerCase();
  }

  /** The JSON format of a format name ("number", "boolean", "string", ...), else the default. */
  public static int getFormat(String name, int defaultFormat)
  {
    // Names are compared ignoring case, and "int" counts as a number; a null name falls through to
    // the default.
    if ("number".equalsIgnoreCase(name) || "int".equalsIgnoreCase(name))
      return JsonFormat.NUMBER;
    if ("boolean".equalsIgnoreCase(name))
      return JsonFormat.BOOLEAN;
    if ("string".equalsIgnoreCase(name))
      return JsonFormat.STRING;
    return defaultFormat;
  }

  /** The JSON format a value of the SQL type is written in (see PathFormatter.getListType). */
  public static int getFormatForType(int sqlType, int defaultFormat)
  {
    return getFormat(PathFormatter.getListType(sqlType), defaultFormat);
  }

  /** The columns of the table's model; an unknown table is an error. */
  public static FieldCollector getColumns(Connection2 connection, String table) throws ProtocolException
  {
    return Names.getFieldCollector(connection, table);
  }

  /** The table name as the models name it: trimmed, without brackets or catalog and schema. */
  public static String normalizeName(String name)
  {
    // A null name gives the empty string, never null.
    return name == null ? "" : PathFormatter.getShortName(name);
  }

  /** Adds the result rows of a mutation to the table LastResultInfo of the data session. */
  public static void send(DataSession target, Vector<JsonObject> rows) throws BaseException
  {
    QuerySpec spec = QuerySpec.of(TableSession.LAST_RESULT).build();
    try
    {
      BatchResult result = ((QueryFactory) target.getFactory(spec)).create(spec);
      for (JsonObject row : rows)
        result.addRow((ValueMap) row);
    }
    catch (BaseException e)
    {
      // A BaseException is rethrown as it is, so only other exceptions get wrapped.
      throw e;
    }
    catch (Exception e)
    {
      throw ExceptionFactory.wrap(e);
    }
  }

  /** Makes the result rows of a mutation, with these columns, the rows of LastResultInfo. */
  public static void sendColumns(ColumnDefinition2[] columns, DataSession target, Vector<JsonObject> rows) throws BaseException
  {
    try
    {
      // The columns are set before send adds the rows, so the rows are stored against these
      // columns.
      target.setColumns(QuerySpec.of(TableSession.LAST_RESULT).build(), columns);
    }
    catch (BaseException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw ExceptionFactory.wrap(e);
    }
    send(target, rows);
  }
}
