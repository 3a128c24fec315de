package VelviMex;

import java.util.ArrayList;

/**
 * Binds the columns of the rows a change reads (a cursor over its temporary table) to the columns
 * of the table it changes. In INSERT INTO t (a, b) SELECT x, y FROM t#TEMP column a takes x and b
 * takes y; without a column list each selected column goes to the column of its own name, and
 * SELECT * takes the temporary table's columns in order.
 */
class CursorBinding
{
  /** The names of the cursor's columns, in order. */
  public final String[] columnNames;
  /** The bound columns of the changed table first, then one of its own for each unbound cursor column. */
  public final ColumnDefinition2[] columns;
  /** The cursor column each bound column takes its value from, by name. */
  public final String[] sourceNames;
  /** The column each cursor column goes to, by cursor position. */
  public final ColumnDefinition2[] outputColumns;
  /** For each cursor column, the position of its column in {@link #columns}. */
  public final int[] outputIndices;

  public CursorBinding(ResultCursor cursor, DmlStatement statement, DataConnection connection) throws ProtocolException
  {
    columnNames = cursor.getColumnNames();
    QueryBlock block = statement.getBlock();

    ArrayList<String> selected = new ArrayList<String>();
    JoinNode query = block instanceof WriteQuery ? ((WriteQuery) block).getQuery() : null;
    if (query != null)
    {
      for (Expression2 item : query.getSelectList())
      {
        if (item instanceof StarItem)
        {
          // A star expands to every cursor column, in cursor order.
          StringUtils.addAll(selected, columnNames);
        }
        else
        {
          // A plain column reference contributes its name; any other expression contributes its
          // alias.
          selected.add(item instanceof ColumnReference ? item.getColumnName() : item.getAlias());
        }
      }
    }
    // With no query, or an empty select list, the cursor's own columns are used.
    if (selected.isEmpty())
    {
      StringUtils.addAll(selected, columnNames);
    }
    // An explicit column list is used only when there is a query. Otherwise each selected name is
    // its own target.
    String[] targets = block.getColumns().size() > 0 && query != null ? block.getColumnDefinitions() : selected.toArray(new String[0]);
    // Names beyond the shorter list stay unbound: with targets (a, b, c) and two selected columns,
    // only a and b are bound.
    int bound = Math.min(targets.length, selected.size());
    sourceNames = selected.subList(0, bound).toArray(new String[0]);

    FieldCollector tableColumns = null;
    try
    {
      // If the table has no model, the exception is swallowed and tableColumns stays null.
      tableColumns = Names.getFieldCollector(connection, block.getTableName());
    }
    catch (ProtocolException e)
    {
      // a table without a model: the columns are described by their names
    }
    ArrayList<ColumnDefinition2> all = new ArrayList<ColumnDefinition2>();
    for (int i = 0; i < bound; i++)
    {
      // A target missing from the model gets a column described by its name alone.
      ColumnDefinition2 column = tableColumns == null ? null : tableColumns.find(targets[i]);
      all.add(column != null ? column : new ColumnDefinition2(targets[i], targets[i]));
    }

    outputColumns = new ColumnDefinition2[columnNames.length];
    outputIndices = new int[columnNames.length];
    for (int i = 0; i < columnNames.length; i++)
    {
      int index = -1;
      // Names are matched ignoring case, and the first bound source with that name wins.
      for (int j = 0; j < bound && index < 0; j++)
      {
        if (sourceNames[j].equalsIgnoreCase(columnNames[i]))
        {
          index = j;
        }
      }
      // A cursor column that no bound column reads from gets its own column, appended after the
      // bound ones.
      if (index < 0)
      {
        all.add(new ColumnDefinition2(columnNames[i], columnNames[i]));
        index = all.size() - 1;
      }
      outputIndices[i] = index;
      outputColumns[i] = all.get(index);
    }
    columns = all.toArray(new ColumnDefinition2[0]);
  }
}
