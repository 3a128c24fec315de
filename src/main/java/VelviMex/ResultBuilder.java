package VelviMex;

import java.util.ArrayList;

/**
 * Makes the result of a statement run: its rows, or for a change no rows and the number of rows
 * it affected.
 */
class ResultBuilder
{
  private final DataConnection connection;
  private final ExecutionOptions rows;
  private int affectedRows = -1;

  /**
   * @param connection the connection the statement ran on
   * @param rows the result rows, or null for a statement that returns none
   */
  public ResultBuilder(DataConnection connection, ExecutionOptions rows)
  {
    this.connection = connection;
    this.rows = rows;
  }

  public ResultBuilder withAffectedRows(int affectedRows)
  {
    this.affectedRows = affectedRows;
    return this;
  }

  public ExecutionOptions build()
  {
    // Captured at build time, so the cursor reports this count and later withAffectedRows calls do
    // not change it.
    final int affected = affectedRows;
    if (rows != null)
    {
      return rows;
    }
    // No rows: an empty cursor that only carries the affected count, -1 if it was never set.
    return new RowSetCursor(new ColumnDefinition2[0], new ArrayList<Object[]>())
    {
      @Override
      public int getAffectedRows()
      {
        return affected;
      }
    };
  }
}
