package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects metadata rows by a key column.
 */
class RowCollector implements RowHandler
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
      // Rows without a key are skipped.
      if (key == null)
        continue;
      // Lowercased so keys that differ only in case count as one; the first such row is kept.
      key = key.toLowerCase();
      // With keyValue given, at most one row is added: the first with that key.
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

  public void onStart(QueryContext2 context)
  {
  }

  /** Takes a copy of the context's row. */
  public void onRow(OperationContext context) throws ProtocolException
  {
    JsonRecord row = new JsonRecord();
    row.copyFrom(context.getOutputMap());
    rows.add(row);
  }

  /** The rows taken so far, in order. */
  @SuppressWarnings("unchecked")
  public java.util.Vector<ValueMap> getCollected()
  {
    // Returns the live vector, not a copy; rows taken later show up in it.
    return rows;
  }

  /** The rows taken so far, in order. */
  public Vector getRows()
  {
    return rows;
  }
}
