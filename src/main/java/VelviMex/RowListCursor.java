package VelviMex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A {@link ResultCursor} over rows held in memory: records (the rows of an inline aggregate) or
 * the value rows of a temporary table. The columns of records are the names they carry, in the
 * order they first appear; a record without a name has no value there. In table rows a null
 * cell is an explicit NULL.
 */
class RowListCursor extends ResultCursor
{
  private final String[] names;
  private final List<Object[]> rows;
  private final boolean explicitNulls;
  /**
   * -1 stands before the first row; rows.size() stands after the last.
   */
  private int position = -1;

  /** A cursor over records ({@link ValueMap}s). */
  public RowListCursor(Vector rows) throws ProtocolException
  {
    ArrayList<String> columns = new ArrayList<String>();
    for (Object o : rows)
    {
      for (String key : ((ValueMap) o).getKeys())
      {
        // Names that differ only in case make one column; the first spelling is kept.
        if (indexOf(columns, key) < 0)
        {
          columns.add(key);
        }
      }
    }
    this.names = columns.toArray(new String[0]);
    this.rows = new ArrayList<Object[]>();
    for (Object o : rows)
    {
      ValueMap row = (ValueMap) o;
      Object[] values = new Object[names.length];
      for (int i = 0; i < names.length; i++)
      {
        // A record with no value under the name gives null, which reads as no value, not as an
        // explicit NULL.
        values[i] = row.size(names[i]) > 0 ? row.get(names[i]) : null;
      }
      this.rows.add(values);
    }
    // Record cursors never report an explicit NULL; only table rows do.
    this.explicitNulls = false;
  }

  /** A cursor over the value rows of a table with the given columns. */
  public RowListCursor(ColumnDefinition2[] columns, List<Object[]> rows)
  {
    this.names = new String[columns.length];
    for (int i = 0; i < columns.length; i++)
    {
      this.names[i] = columns[i].getName();
    }
    // The list is kept, not copied, so later changes to it show in the cursor.
    this.rows = rows;
    this.explicitNulls = true;
  }

  private static int indexOf(List<String> names, String name)
  {
    for (int i = 0; i < names.size(); i++)
    {
      if (names.get(i).equalsIgnoreCase(name))
      {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int findColumn(String name)
  {
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].equalsIgnoreCase(name))
      {
        return i;
      }
    }
    return -1;
  }

  @Override
  public String[] getColumnNames()
  {
    return names;
  }

  @Override
  public boolean next()
  {
    // Stops one past the last row, so further calls after the end keep returning false.
    if (position < rows.size())
    {
      position++;
    }
    return position < rows.size();
  }

  @Override
  public int getRowCount()
  {
    return rows.size();
  }

  private Object cell(int column) throws ProtocolException
  {
    if (position < 0 || position >= rows.size())
    {
      throw new ProtocolException("cursor", "The cursor is not on a row.");
    }
    Object[] row = rows.get(position);
    // A column out of range reads as null rather than throwing.
    return column < 0 || column >= row.length ? null : row[column];
  }

  @Override
  public String getRowValue(int column) throws ProtocolException
  {
    return ValueFormatter.toText(cell(column), null);
  }

  @Override
  public boolean isExplicitNull(int column) throws ProtocolException
  {
    // The bounds are checked first, so a column out of range is never an explicit NULL.
    return explicitNulls && column >= 0 && column < names.length && cell(column) == null;
  }
}
