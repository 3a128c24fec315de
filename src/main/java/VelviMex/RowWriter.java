package VelviMex;

import java.util.List;

/**
 * Writes the result rows of a change where the user reads them back with SELECT (the table
 * LastResultInfo#TEMP of the connection).
 */
public interface RowWriter
{
  /** The table the rows go to. */
  String getTableName();

  /** The column that identifies a row of the table. */
  String getKeyName();

  /**
   * Replaces the rows of the table by the given rows.
   *
   * @param table the table
   * @param key the key column, first among the columns
   * @param rows the result rows
   * @param affected the number of rows the change affected
   */
  void writeRows(String table, String key, List<ValueMap> rows, int affected) throws Exception;
}
