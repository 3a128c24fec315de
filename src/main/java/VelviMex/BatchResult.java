package VelviMex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The rows of one table of a connection's data session, open for change: a temporary table
 * (each change is written through to it, so a statement run next reads the new rows) or a
 * table the session keeps for itself, such as LastResultInfo. Rows are read as records.
 */
class BatchResult
{
  private final TemporaryTables store;
  private final String name;
  private final ArrayList<ColumnDefinition2> columns = new ArrayList<ColumnDefinition2>();
  private final List<Object[]> values = new ArrayList<Object[]>();
  /**
   * Null until setColumnNames is called. A list row falls back to each column's own name, by
   * position, where no name is set.
   */
  private List<String> columnNames;

  /**
   * @param store the temporary tables the rows are written to, or null to keep them here only
   * @param name the name of the table
   * @param columns the columns of the table
   * @param rows the rows it has now
   */
  public BatchResult(TemporaryTables store, String name, ColumnDefinition2[] columns, List<Object[]> rows)
  {
    this.store = store;
    this.name = name;
    for (ColumnDefinition2 column : columns)
    {
      this.columns.add(column);
    }
    this.values.addAll(rows);
  }

  public String getName()
  {
    return name;
  }

  /** The rows as records: a null cell is left out. */
  public List getRows() throws ProtocolException
  {
    ArrayList<ValueMap> rows = new ArrayList<ValueMap>();
    for (Object[] row : values)
    {
      ValueMap record = RecordFactory.create();
      // Rows stored before a column was added are shorter than the columns, so their missing cells
      // are skipped just as null cells are.
      for (int i = 0; i < columns.size() && i < row.length; i++)
      {
        if (row[i] != null)
        {
          record.put(columns.get(i).getName(), ValueFormatter.toText(row[i], null));
        }
      }
      rows.add(record);
    }
    return rows;
  }

  public ColumnDefinition2[] getColumns()
  {
    return columns.toArray(new ColumnDefinition2[0]);
  }

  /** The names of the columns that the values of a row added as a list go to, in order. */
  public void setColumnNames(List<String> names)
  {
    this.columnNames = names;
  }

  /**
   * Adds a row of values in the order of the column names set; {@link NullMarker#VALUE} is a
   * NULL. Each value takes the type of its column.
   */
  public void addRow(Vector row) throws ProtocolException
  {
    // Sized for the current columns. set() may add a column and return a longer array, so its
    // result has to replace cells.
    Object[] cells = new Object[columns.size()];
    for (int i = 0; i < row.size(); i++)
    {
      String columnName = columnNames != null && i < columnNames.size() ? columnNames.get(i) : columns.get(i).getName();
      // NullMarker.VALUE is turned into null before conversion, so the cell stays empty.
      cells = set(cells, columnName, row.get(i) == NullMarker.VALUE ? null : row.get(i));
    }
    values.add(cells);
    // Written through after every row so that a statement run next reads it. With a null store
    // this does nothing.
    write();
  }

  /** Adds a record; a name the table does not have yet adds a text column. */
  public void addRow(ValueMap row) throws ProtocolException
  {
    Object[] cells = new Object[columns.size()];
    for (String key : row.getKeys())
    {
      cells = set(cells, key, row.get(key));
    }
    values.add(cells);
    write();
  }

  /** Gives the table these columns and no rows. */
  public void reset(ColumnDefinition2[] columns) throws ProtocolException
  {
    this.columns.clear();
    for (ColumnDefinition2 column : columns)
    {
      this.columns.add(column);
    }
    // Also writes the emptied table through, with the new columns.
    clear();
  }

  /** Drops every row. */
  public void clear() throws ProtocolException
  {
    values.clear();
    write();
  }

  private Object[] set(Object[] cells, String columnName, Object value)
  {
    // Names match without regard to case, and the first match wins.
    int index = -1;
    for (int i = 0; i < columns.size() && index < 0; i++)
    {
      if (columns.get(i).getName().equalsIgnoreCase(columnName))
      {
        index = i;
      }
    }
    if (index < 0)
    {
      ColumnDefinition2 column = new ColumnDefinition2(columnName, 12, 2000);
      // A new column always goes last, so its ordinal is its position.
      column.ordinal = columns.size();
      columns.add(column);
      index = columns.size() - 1;
    }
    if (cells.length <= index)
    {
      // copyOf fills the added places with nulls, up to the new column count.
      cells = java.util.Arrays.copyOf(cells, columns.size());
    }
    ColumnDefinition2 column = columns.get(index);
    cells[index] = ValueFormatter.convert(value, column.getDataType(), column.getScale(), null);
    return cells;
  }

  private void write() throws ProtocolException
  {
    if (store == null)
    {
      return;
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Object[] row : values)
    {
      // Older rows may be shorter than the columns. They are padded with nulls to full width, and
      // the stored rows are left as they are.
      rows.add(java.util.Arrays.copyOf(row, columns.size()));
    }
    store.put(name, getColumns(), rows);
  }
}
