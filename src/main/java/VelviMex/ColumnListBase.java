package VelviMex;

import java.util.Vector;

/**
 * Rows of column names, each row the names in column order.
 */
abstract class ColumnListBase {
  protected Vector<String[]> rows = new Vector<String[]>();

  /** The row at the index, or null past the last row. */
  protected String[] rowAt(int index) {
    // A negative index still reaches elementAt, which throws.
    return index < rows.size() ? rows.elementAt(index) : null;
  }

  /** A copy of the row's names; none for a missing row. */
  protected String[] namesOf(String[] row) {
    // Returns a copy, so changing it leaves the stored row unchanged.
    return row == null ? new String[0] : row.clone();
  }
}
