package VelviMex;

/**
 * The current row of a result set being sent to a MySQL client, with its column descriptions.
 */
interface ResultRows
{
  /** True when rows go out in the binary form of prepared statements, false for the text form. */
  boolean isBinary();

  int getColumnCount();

  ColumnDefinition getColumn(int index);

  /** The value of the column in the current row; null for SQL NULL. */
  Object getObject(int index) throws Exception;

  /** The text form of the column's value in the current row; null for SQL NULL. */
  String getString(int fetchSize, int index) throws Exception;
}
