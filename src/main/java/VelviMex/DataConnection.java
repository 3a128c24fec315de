package VelviMex;

import java.util.Hashtable;

/**
 * The data connection that script operations receive as context attribute "connection".
 * ConnectionSettings is the class that implements it.
 */
public interface DataConnection extends Connection2
{
  /**
   * The properties set for the connection, keyed by lowercased name.
   */
  public Hashtable<String, String> getProperties();

  /**
   * Writes a message to the connection's log when the log takes the level; the {n} placeholders
   * of the message are filled from args.
   */
  public void log(int level, LogCategory category, String message, Object... args);

  /** The catalog the connection names its tables in: none, the models have no catalog. */
  public default String getCatalog()
  {
    return null;
  }

  /** The schema the connection names its tables in: none, the models have no schema. */
  public default String getSchema()
  {
    return null;
  }

  /**
   * The stored procedures of that name: the model of type PROCEDURE with the name (none or one;
   * the models have no catalog or schema to narrow it).
   */
  public default ProcedureInfo[] findProcedures(String catalog, String schema, String name) throws BaseException
  {
    // The model of a procedure is the file of its name with ".rsd"; a null name finds nothing and
    // gives no procedures.
    TableMetadata.TableMetadataBuilder model = name == null ? null : ModelLoader.findModel(name + ".rsd", (ConnectionSettings) this);
    TableMetadata table = model == null ? null : model.build();
    // A model of that name that is a table and not a procedure also gives an empty array.
    if (table == null || !"PROCEDURE".equalsIgnoreCase(table.getType()))
      return new ProcedureInfo[0];
    return new ProcedureInfo[] { new ProcedureInfo(catalog, schema, table) };
  }

  /** Converts values to the Java class of an SQL type (see ValueFormatter.convert). */
  public default TypeConverter getConverter()
  {
    // A new converter is made on every call; none is kept by the connection.
    return new TypeConverter();
  }

  /** Where table-valued inputs are read from: the data session. */
  public default DataSession getEnvironment()
  {
    return getSession();
  }

  /** The data session of the connection: its temporary tables. */
  public DataSession getSession();

  /** Same as {@link #getSession()}. */
  public default DataSession openSession()
  {
    return getSession();
  }

  /** Where the result rows of a change are written for the user to read back. */
  public RowWriter getRowWriter();

  /** The resolver the batch strategies ask for a table's bulk capabilities. */
  public default NameResolver getNameResolver()
  {
    // A new resolver over this connection is made on every call.
    return new BulkCapabilities(this);
  }

  /** The profile archive the connection was opened with; null, the driver opens none. */
  public default ProfileArchive getProfileArchive()
  {
    return null;
  }

  public default SelectFieldSet fetchRecordsWrapper(String catalog, String schema, String table) throws Exception
  {
    return new SelectFieldSet(fetchSelectFields(catalog, schema, table));
  }

  public default SelectFieldSet fetchConnectionsWrapper(String catalog, String schema, String table) throws Exception
  {
    return new SelectFieldSet(fetchConnectionFields(catalog, schema, table));
  }

  /**
   * The columns of the statement's table that the pattern matches, by level: the column's
   * other:depth ("" when the column has none).
   */
  public default Hashtable<String, FilterableCollection> getColumnLevels(QueryBlock statement, NamePattern pattern) throws Exception
  {
    Hashtable<String, FilterableCollection> levels = new Hashtable<String, FilterableCollection>();
    // Columns come from the model of the statement's table, in its order; each level keeps that
    // order.
    FieldCollector columns = Names.getFieldCollector(this, statement.getTableName());
    for (ColumnDefinition2 column : columns.getItems())
    {
      String level = column.getProperty("other:depth");
      level = level == null ? "" : level;
      if (!pattern.matches(level, column.getColumnName()))
        continue;
      // One collector per distinct level, made when the level's first matching column is seen.
      if (!levels.containsKey(level))
        levels.put(level, new FieldCollector());
      ((FieldCollector) levels.get(level)).addColumn(column);
    }
    return levels;
  }

  /**
   * The default of the property in the property table (ShopifyConnectionProperties14), or null
   * when the table has no such property.
   */
  public static String defaultSetting(String name)
  {
    String[] rows = ShopifyConnectionProperties14.instance.getConnectionProperties();
    // The property table holds 19 strings per property, the name first and the default fourth:
    // property k has its name at 19k and its default at 19k + 3.
    for (int i = 0; i < rows.length; i += 19)
    {
      // Names match without regard to case, and the first match wins.
      if (rows[i].equalsIgnoreCase(name))
        return rows[i + 3];
    }
    return null;
  }
}
