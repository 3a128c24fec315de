package VelviMex;

/**
 * The connection as the query code sees it: its settings, read by name without regard to case.
 */
public interface Connection2
{
  /**
   * The value set for the property, else the property table's default, else null.
   */
  public String getProperty(String name);

  /**
   * The value set for the property, or null when the connection string does not set it.
   */
  public String getSetting(String name);

  public boolean getBoolean(String name, boolean defaultValue);

  public int getInt(String name, int defaultValue);

  public long getLong(String name, long defaultValue);

  /**
   * A capability of the connection for the engine, or null when the connection does not state it.
   */
  public default Object getProperty(ConnectionProperty property)
  {
    String value = getProperty(property.name());
    // Any value that is set becomes a Boolean: "true" in any case gives TRUE, and every other text
    // gives FALSE.
    return value == null ? null : Boolean.valueOf(value);
  }

  /**
   * The value of the named field when the object stands for a row (the record of a
   * QueryContext); null otherwise.
   */
  /** The API version the connection uses, e.g. "graphql-2026-01" (the Schema property). */
  public default String getVersion()
  {
    return getProperty("Schema");
  }

  /**
   * What the connection resolves for the node; null when it resolves nothing for it.
   */
  public default NodeInfo getNodeInfo(Node node)
  {
    return null;
  }

  /** The columns of the table's model; an unknown table is an error. */
  public default ColumnDefinition2[] fetchColumns(String catalog, String schema, String table) throws Exception
  {
    // catalog and schema are not used; the columns come from the table alone.
    return Names.getFieldCollector(this, table).getColumns();
  }

  /** The metadata of the table's model; an unknown table is an error. */
  public default SelectFields[] fetchSelectFields(String catalog, String schema, String table) throws Exception
  {
    // Exactly one entry, for the named table.
    return new SelectFields[] { Names.getTableInfo(this, catalog, schema, table, true, false) };
  }

  /** The tables reached through the table's connection fields: the models name none. */
  public default SelectFields[] fetchConnectionFields(String catalog, String schema, String table) throws Exception
  {
    return new SelectFields[0];
  }

  public default String getApiName()
  {
    return "Shopify";
  }

  public default String getApiVersion()
  {
    return getVersion();
  }

  public default Object getField(String name)
  {
    return null;
  }

  /**
   * What the connection resolves for the block before the function rewriters run; null when it
   * resolves nothing.
   */
  public default Resolution evaluate(QueryBlock block) throws Exception
  {
    return null;
  }

  /**
   * The helper that tells whether the source does a whole statement (see {@link PushdownHelper});
   * the connection must be a {@link DataConnection}.
   */
  public default PushdownHelper createPushdownHelper() throws Exception
  {
    // The cast throws ClassCastException when this connection is not a DataConnection.
    return new PushdownHelper((DataConnection) this);
  }
}
