package VelviMex;

import java.util.Hashtable;

/**
 * Static helpers for connection property names and values.
 */
public class Names
{
  /**
   * URL prefix of the driver; parseProperties drops it from the front of a URL.
   */
  public static final String URL_PREFIX = "jdbc:shopify:";

  /**
   * Parses "Name=Value;Name=Value;..." (optionally after the jdbc:shopify: prefix) into a table
   * keyed by the lowercased names. A value may be enclosed in ' or ", with the quote doubled inside;
   * a later pair replaces an earlier one of the same name in any case; empty pairs are skipped.
   *
   * @throws IllegalArgumentException when a pair has no '=', an empty name or an unclosed quote
   */
  public static Hashtable<String, String> parseProperties(String url)
  {
    // Hashtable takes no null keys or values; the parser never produces one, and a null url gives
    // an empty table.
    Hashtable<String, String> result = new Hashtable<String, String>();
    if (url == null)
      return result;
    String s = url;
    // The prefix is matched in any case and is optional.
    if (s.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length()))
      s = s.substring(URL_PREFIX.length());

    int pos = 0;
    int len = s.length();
    while (pos < len)
    {
      int eq = s.indexOf('=', pos);
      int semi = s.indexOf(';', pos);
      if (semi == -1)
        semi = len;
      // No '=' before the next ';' means this segment has no pair. Without this check, "a;b=1"
      // would take "a;b" as the name.
      if (eq == -1 || eq > semi)
      {
        // a segment without '=' is allowed only when it is blank
        if (s.substring(pos, semi).trim().length() > 0)
          throw new IllegalArgumentException("Invalid connection property '" + s.substring(pos, semi).trim() + "': expected Name=Value.");
        pos = semi + 1;
        continue;
      }
      String key = s.substring(pos, eq).trim();
      if (key.length() == 0)
        throw new IllegalArgumentException("Invalid connection string: a value has no property name.");

      pos = eq + 1;
      // Spaces before a quote are skipped, so Name= 'x' is still read as quoted.
      while (pos < len && Character.isWhitespace(s.charAt(pos)))
        pos++;
      String value;
      if (pos < len && (s.charAt(pos) == '\'' || s.charAt(pos) == '"'))
      {
        char quote = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (true)
        {
          if (pos >= len)
            throw new IllegalArgumentException("Invalid connection string: the value of " + key + " has no closing quote.");
          char c = s.charAt(pos++);
          if (c == quote)
          {
            // A doubled quote stands for one literal quote: 'it''s' gives it's.
            if (pos < len && s.charAt(pos) == quote)
            {
              sb.append(quote);
              pos++;
              continue;
            }
            break;
          }
          sb.append(c);
        }
        value = sb.toString();
        // The ';' is searched for only after the closing quote, so a quoted value may hold ';'.
        semi = s.indexOf(';', pos);
        if (semi == -1)
          semi = len;
        // Only blanks may come between the closing quote and the ';'.
        if (s.substring(pos, semi).trim().length() > 0)
          throw new IllegalArgumentException("Invalid connection string: text after the quoted value of " + key + ".");
      }
      else
      {
        semi = s.indexOf(';', pos);
        if (semi == -1)
          semi = len;
        // An unquoted value is trimmed and may be empty.
        value = s.substring(pos, semi).trim();
      }
      // Names are lowercased, so a later pair replaces an earlier one in any case: "User=a;user=b"
      // keeps b.
      result.put(key.toLowerCase(), value);
      pos = semi + 1;
    }
    return result;
  }

  /**
   * The value of a connection property, read without regard to case; the property table's default
   * when the connection does not set it.
   */
  /** The HTTP settings of a connection: its Timeout (seconds). */
  public static HttpOptions createHttpOptions(ConnectionSettings settings)
  {
    HttpOptions options = new HttpOptions();
    options.setTimeout(settings.getInt("Timeout", 0));
    return options;
  }

  public static String getSetting(ConnectionSettings settings, String key)
  {
    return settings.getProperty(key);
  }

  /** The name of a comparison operator, as used in keys (e.g. BIGGER_EQUAL). */
  public static String operatorName(Operator operator)
  {
    return operator.name();
  }
  /** The column of the collector with the given name. */
  public static ColumnDefinition2 findColumn(String column, FieldCollector fields) throws ProtocolException
  {
    return findColumn(null, column, fields);
  }

  /** The column of the collector with the given name; the table qualifier is not checked. */
  public static ColumnDefinition2 findColumn(Object table, String column, FieldCollector fields) throws ProtocolException
  {
    // A null collector gives null.
    return fields == null ? null : fields.find(column);
  }

  /**
   * Resolves "column op constant" for push-down: arg gets the column, value
   * the constant (or the constants of an IN list). False when it is not of that form.
   */
  public static boolean resolveComparison(ComparisonPredicate predicate, ResolvedOperand arg, ResolvedOperand value, FieldCollector fields, Operator op, Object unused) throws ProtocolException
  {
    Expression left = predicate.getLeft();
    Expression right = predicate.getRight();
    // a constant on the left stays with the engine: its callers read the column from the left
    if (!(left instanceof ColumnRef) || right == null)
      return false;
    arg.column = findColumn(((ColumnRef) left).getTableName(), ((ColumnRef) left).getColumnName(), fields);
    if (arg.column == null)
      return false;
    // An IN list is resolved only when every item is a constant; one non-constant item rejects the
    // whole predicate.
    if (right instanceof ExpressionList)
    {
      java.util.ArrayList<String> list = new java.util.ArrayList<String>();
      for (Expression item : ((ExpressionList) right).getItems())
      {
        if (!item.isConstant())
          return false;
        list.add(item.getConstant().getString());
      }
      value.values = list;
      return true;
    }
    if (!right.isConstant())
      return false;
    value.value = right.getConstant().getString();
    return true;
  }

  /** The JSON value format for a column's SQL type (java.sql.Types), or dflt. */
  public static int toValueType(int dataType, int dflt)
  {
    switch (dataType)
    {
      case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
        return JsonFormat.INT;
      case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
        return JsonFormat.NUMBER;
      case java.sql.Types.BIT: case java.sql.Types.BOOLEAN:
        return JsonFormat.BOOLEAN;
      case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR: case java.sql.Types.DATE: case java.sql.Types.TIME: case java.sql.Types.TIMESTAMP:
        return JsonFormat.STRING;
      default:
        return dflt;
    }
  }

  /** The JSON value format for a GraphQL scalar type name (e.g. "[Int!]"), or dflt. */
  public static int parseValueType(String type, int dflt)
  {
    // Brackets, '!' and whitespace are stripped, so list and non-null types map like their
    // element: "[Int!]" becomes "Int".
    String name = type == null ? "" : type.replaceAll("[\\[\\]!\\s]", "");
    if (name.equalsIgnoreCase("Int"))
      return JsonFormat.INT;
    if (name.equalsIgnoreCase("Float") || name.equalsIgnoreCase("Decimal") || name.equalsIgnoreCase("Money"))
      return JsonFormat.NUMBER;
    if (name.equalsIgnoreCase("Boolean"))
      return JsonFormat.BOOLEAN;
    if (name.equalsIgnoreCase("String") || name.equalsIgnoreCase("ID") || name.equalsIgnoreCase("DateTime"))
      return JsonFormat.STRING;
    return dflt;
  }

  /** Whether a comma-separated operator list of a column's other:filter ("=,!=,<") holds op. */
  public static boolean matchesOperator(String operators, Operator op)
  {
    for (String text : operators.split(","))
    {
      String t = text.trim();
      // A "!=" in the list is read as "<>"; the comparison ignores case.
      if (t.equals("!="))
        t = "<>";
      if (t.equalsIgnoreCase(op.getText()))
        return true;
    }
    return false;
  }

  /**
   * The table's extra info (the properties of its model in the shipped schema files). Without a
   * model for the table this throws when required is set and gives null otherwise.
   */
  public static SelectFields getTableInfo(Connection2 connection, String catalog, String schema, String table, boolean required, boolean unusedFlag) throws ProtocolException
  {
    // The connection must be a ConnectionSettings, or the cast throws ClassCastException.
    TableMetadata model = findTable((ConnectionSettings) connection, table, required);
    return model == null ? null : model.toSelectFields(catalog, schema);
  }

  /** The columns of the table's model (see getTableInfo); an unknown table is an error. */
  public static FieldCollector loadFields(BaseConnection connection, String catalog, String schema, String table) throws BaseException
  {
    return new FieldCollector(findTable(connection.settings, table, true).getColumns().toArray(new ColumnDefinition2[0]));
  }

  /** The columns of the table's model (see getTableInfo); an unknown table is an error. */
  public static FieldCollector getFieldCollector(Connection2 connection, String table) throws ProtocolException
  {
    return new FieldCollector(findTable((ConnectionSettings) connection, table, true).getColumns().toArray(new ColumnDefinition2[0]));
  }

  /** The state a query keeps across its pages (see QueryContext2.getContext). */
  public static StateStore getSession(ExecutionContext context)
  {
    return new QueryContext2(context).getContext();
  }

  /** The objects a read keeps between its page requests, held in the query's state (see getSession). */
  public static ContextCache getCache(ExecutionContext context)
  {
    StateStore state = getSession(context);
    // Locking the state means two threads of one query create only one cache.
    synchronized (state)
    {
      ContextCache cache = (ContextCache) getValue(state, "ContextCache");
      if (cache == null)
      {
        cache = new ContextCache();
        setValue(state, "ContextCache", cache);
      }
      return cache;
    }
  }

  public static void removeEntry(ContextCache cache, String key)
  {
    cache.remove(key);
  }

  /** Whether the operation really sends its requests (it is not a dry run). */
  public static boolean isEnabled(ExecutionContext context)
  {
    return !ConnectionUtil.isDryRun(context);
  }

  /** The table's extra info under the name the join planner uses; the path is not needed to find it. */
  public static SelectFields getSelectFields(Connection2 connection, String schema, String path, String table, boolean required, boolean unusedFlag) throws ProtocolException
  {
    return getTableInfo(connection, null, schema, table, required, unusedFlag);
  }

  /** The columns of the table (see getFieldCollector); the path is not needed to find them. */
  public static FieldCollector getPathFieldCollector(Connection2 connection, String schema, String path, String table) throws ProtocolException
  {
    return getFieldCollector(connection, table);
  }

  /** The columns of the table (see getFieldCollector). */
  public static FieldCollector findTable(Connection2 connection, String table) throws ProtocolException
  {
    return getFieldCollector(connection, table);
  }

  private static TableMetadata findTable(ConnectionSettings connection, String table, boolean required) throws ProtocolException
  {
    TableMetadata.TableMetadataBuilder model;
    try
    {
      // A table's model is looked up first as a "<table>.rsd" file; generated tables are tried
      // only when no file is found.
      model = ModelLoader.findModel(table + ".rsd", connection);
    }
    catch (ProtocolException e)
    {
      // A ProtocolException passes through; other BaseExceptions are wrapped by
      // ExceptionFactory.wrap.
      throw e;
    }
    catch (BaseException e)
    {
      throw ExceptionFactory.wrap(e);
    }
    if (model == null)
    {
      try
      {
        for (TableMetadata generated : MetadataCatalog.generatedTables(connection))
          if (generated.getName().equalsIgnoreCase(table))
            return generated;
      }
      catch (ProtocolException e)
      {
        throw e;
      }
      catch (BaseException e)
      {
        throw ExceptionFactory.wrap(e);
      }
    }
    // Only a required lookup fails on an unknown table; any other lookup gives null.
    if (model == null && required)
      throw new ProtocolException("schema", "The table " + table + " does not exist.");
    return model == null ? null : model.build();
  }
  /** The value stored under the key in the state (null with no state or no value). */
  /**
   * Whether the block changes a table with the rows of a temporary table (INSERT/UPDATE ...
   * SELECT ... FROM name#TEMP): such a block runs in batches.
   */
  public static boolean isSpecialBlock(QueryBlock block)
  {
    return block != null && block.tempName != null;
  }

  /** The temporary table whose rows the block writes (see isSpecialBlock); null when none. */
  public static String blockName(QueryBlock block)
  {
    return block == null ? null : block.tempName;
  }

  /** Same as blockName. */
  public static String tableName(QueryBlock block)
  {
    return blockName(block);
  }

  /** The table's metadata (see getTableInfo) for a table named in a statement. */
  public static SelectFields selectFields(DataConnection connection, String schema, String table, String alias, boolean required, boolean unusedFlag) throws ProtocolException
  {
    return getTableInfo(connection, null, schema, table, required, unusedFlag);
  }

  /**
   * The columns of the table's model: those named in columns (all when null) whose names match
   * the filter pattern ('*' any text; any name when null).
   */
  public static FieldCollector collectFields(Connection2 connection, String table, String[] columns, String filter) throws ProtocolException
  {
    FieldCollector fields = new FieldCollector();
    for (ColumnDefinition2 column : getFieldCollector(connection, table).getColumns())
    {
      if ((columns == null || StringUtils.contains(columns, column.getName(), true))
        && (filter == null || StringUtils.matches(filter, column.getName())))
        fields.addColumn(column);
    }
    return fields;
  }

  /** The column of that name among the columns; null when none. */
  public static ColumnDefinition2 find(String name, FieldCollector columns) throws ProtocolException
  {
    return columns.find(name);
  }

  /** The columns of the table of the operation's connection (its "connection" attribute). */
  public static FieldCollector createCollector(OperationContext context, String catalog, String schema, String table) throws ProtocolException
  {
    return getFieldCollector((Connection2) context.getAttribute("connection"), table);
  }

  /**
   * Caches, for each value name of a row, the name of the column whose path (or name) it is;
   * names of no column are left out. The query block the rows are for is not needed to find them.
   */
  public static void cacheNames(String[] names, FieldCollector columns, QueryBlock executor, Hashtable cache) throws ProtocolException
  {
    for (String name : names)
    {
      // A column matches on its path or its name, in any case; the first matching column wins.
      for (int i = 0; i < columns.size(); i++)
      {
        ColumnDefinition2 column = columns.getColumn(i);
        if (name.equalsIgnoreCase(column.getXPath()) || name.equalsIgnoreCase(column.getName()))
        {
          cache.put(name, column.getName());
          break;
        }
      }
    }
  }

  /** Renames the value names (in place) to the column names cached for them. */
  public static void applyNames(String[] names, java.util.Vector values, Hashtable cache)
  {
    for (int i = 0; i < names.length; i++)
    {
      // Names with no cached column stay as they are.
      Object column = cache.get(names[i]);
      if (column != null)
        names[i] = (String) column;
    }
  }

  public static Object getValue(StateStore state, String key)
  {
    return state == null ? null : state.values.get(key);
  }

  /** Stores the value under the key; a null value removes the key. */
  public static void setValue(StateStore state, String key, Object value)
  {
    if (state == null)
      return;
    if (value == null)
      state.values.remove(key);
    else
      state.values.put(key, value);
  }

  public static Object getAttribute(StateStore state, String key)
  {
    return getValue(state, key);
  }

  public static void setAttribute(StateStore state, String key, Object value)
  {
    setValue(state, key, value);
  }

  /** The name of the change kind (for messages): "Insert", "Update", ... */
  public static String operationName(MutationType type)
  {
    String name = type == null ? "Unknown" : type.name();
    // UPSERT gives "Upsert"; both null and UNKNOWN give "Unknown".
    return name.charAt(0) + name.substring(1).toLowerCase();
  }

  /** The metadata of the table a change statement names; an unknown table is an error. */
  public static SelectFields resolveSchemaTable(DataConnection connection, String schema, String table, String alias, boolean unused, boolean unusedFlag) throws ProtocolException
  {
    return getTableInfo(connection, null, schema, table, true, unusedFlag);
  }

  /** The columns of the table's model (see getTableInfo); an unknown table is an error. */
  public static FieldCollector loadFields(ConnectionSettings connection, String catalog, String schema, String table) throws ProtocolException
  {
    return getFieldCollector(connection, table);
  }

  /** The state a statement's operations share (kept in the context, so its sub-operations see it). */
  public static SessionStore getSessionStore(ExecutionContext context)
  {
    // The store is created on first use and kept in the context, so later calls with the same
    // context share it.
    SessionStore store = (SessionStore) context.get("sessionstore");
    if (store == null)
    {
      store = new SessionStore();
      context.set("sessionstore", store);
    }
    return store;
  }

  /** Whether the operation runs in test mode (attribute "testmode"): fixed keys, stable order. */
  public static boolean isTestMode(ExecutionContext context)
  {
    // Only Boolean.TRUE counts; a missing attribute or the text "true" does not.
    return Boolean.TRUE.equals(context.get("testmode"));
  }

  /** Whether bulk operations are polled at once rather than every BulkPollingInterval (test mode). */
  public static boolean shouldPollImmediately(ExecutionContext context)
  {
    return isTestMode(context);
  }
}
