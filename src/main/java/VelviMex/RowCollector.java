package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects metadata rows by a key column.
 */
class RowCollector
{
  /**
   * Appends to out each row whose key (compared without regard to case) was not seen before, in
   * the input order. With a key value given, only the rows with that key are collected.
   *
   * @param rows the rows to collect from
   * @param keyColumn the column that names a row, e.g. "ColumnName"
   * @param keyValue the only key to collect, or null for every key
   * @param out receives the collected rows
   */
  public static void collect(ValueMap[] rows, String keyColumn, String keyValue, Vector out)
      throws ProtocolException
  {
    Hashtable<String, Boolean> seen = new Hashtable<String, Boolean>();
    for (ValueMap row : rows)
    {
      String key = row.get(keyColumn);
      if (key == null)
        continue;
      key = key.toLowerCase();
      if (seen.containsKey(key) || (keyValue != null && !keyValue.equalsIgnoreCase(key)))
        continue;
      seen.put(key, Boolean.TRUE);
      out.add(row);
    }
  }

  private final Vector rows = new Vector();

  /** Takes a row that a loader read. */
  public void addRow(ValueMap row)
  {
    rows.add(row);
  }

  /** The rows taken so far, in order. */
  public Vector getRows()
  {
    return rows;
  }
}
