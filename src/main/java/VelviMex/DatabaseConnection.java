package VelviMex;

/**
 * A data-source connection as the MySQL-compatible layer uses it: the column metadata of tables.
 */
interface DatabaseConnection
{
  /** The columns of the tables matching the pattern, all columns of each. */
  ColumnDefinition2[] getColumns(String catalog, String schema, String tableNamePattern) throws Exception;
}
