package VelviMex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The data session of a connection over its temporary tables (see {@link DataSession}). It keeps
 * the table LastResultInfo (the result rows of the last change run) and writes the rows a change
 * reports to LastResultInfo#TEMP, where SELECT reads them.
 */
class TableSession implements DataSession, QueryFactory, RowWriter
{
  /** The table of the result rows of the last change run. */
  public static final String LAST_RESULT = "LastResultInfo";

  private final TemporaryTables tables;
  /**
   * Held here in memory, not among the temporary tables; it starts with no columns and no rows.
   */
  private final BatchResult lastResult = new BatchResult(null, LAST_RESULT, new ColumnDefinition2[0], new ArrayList<Object[]>());

  public TableSession(TemporaryTables tables)
  {
    this.tables = tables;
  }

  /** The name of the table a name refers to, or null when there is none. */
  private String resolve(String name)
  {
    if (name == null)
    {
      return null;
    }
    if (name.equalsIgnoreCase(LAST_RESULT))
    {
      // Returns the constant itself, so callers compare the result with ==.
      return LAST_RESULT;
    }
    if (tables.contains(name))
    {
      return name;
    }
    // The exact name wins over name#TEMP: "Variants" is found before "Variants#TEMP".
    String qualified = TableNames.qualify(name);
    return tables.contains(qualified) ? qualified : null;
  }

  private String existing(QuerySpec spec) throws Exception
  {
    String name = resolve(spec.getName());
    if (name == null)
    {
      throw ErrorMapper.createException(ErrorCategory.SQL, "The table '{0}' does not exist.", new Object[] { spec.getName() });
    }
    return name;
  }

  /** The open table of the spec; null when the session has no such table. */
  @Override
  public BatchResult create(QuerySpec spec) throws Exception
  {
    String name = resolve(spec.getName());
    if (name == null)
    {
      return null;
    }
    if (name == LAST_RESULT)
    {
      // The shared object, not a copy: a change to it reaches the session.
      return lastResult;
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    // Any other table is read into memory in full on each call.
    ColumnDefinition2[] columns = read(name, rows);
    return new BatchResult(tables, name, columns, rows);
  }

  /** Reads the rows of the temporary table into rows; its columns. */
  private ColumnDefinition2[] read(String name, List<Object[]> rows) throws Exception
  {
    ExecutionOptions cursor = tables.open(QuerySpec.of(name).build());
    ColumnDefinition2[] columns = cursor.getColumns();
    while (cursor.next())
    {
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++)
      {
        row[i] = cursor.getValue(i);
      }
      rows.add(row);
    }
    cursor.close();
    return columns;
  }

  @Override
  public Object getFactory(QuerySpec spec)
  {
    return this;
  }

  @Override
  public Object getTable(String name)
  {
    return this;
  }

  @Override
  public ResultCursor openCursor(QuerySpec spec) throws Exception
  {
    String name = existing(spec);
    if (name == LAST_RESULT)
    {
      // The cursor gets its own Vector of the rows.
      return new RowListCursor(new Vector(lastResult.getRows()));
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    return new RowListCursor(read(name, rows), rows);
  }

  @Override
  public ResultCursor openTable(QuerySpec spec) throws Exception
  {
    return openCursor(spec);
  }

  @Override
  public void resetResult(QuerySpec spec) throws Exception
  {
    // a table its last reader dropped (a table-valued argument is released after the request) has no rows left
    if (resolve(spec.getName()) == null)
    {
      return;
    }
    String name = existing(spec);
    if (name == LAST_RESULT)
    {
      lastResult.clear();
      return;
    }
    // Keeps the table's columns and replaces its rows with none.
    tables.put(name, read(name, new ArrayList<Object[]>()), new ArrayList<Object[]>());
  }

  /** Gives the table of the spec the columns and no rows, making it (name#TEMP) when there is none. */
  @Override
  public void setColumns(QuerySpec spec, ColumnDefinition2[] columns) throws Exception
  {
    String name = resolve(spec.getName());
    if (name == LAST_RESULT)
    {
      lastResult.reset(columns);
      return;
    }
    // An unknown name makes a new table named name#TEMP.
    tables.put(name != null ? name : TableNames.qualify(spec.getName()), columns, new ArrayList<Object[]>());
  }

  @Override
  public void dropTable(String name)
  {
    String table = resolve(name);
    // The last result table is never dropped.
    if (table != null && table != LAST_RESULT)
    {
      tables.drop(table);
    }
  }

  @Override
  public String getTableName()
  {
    return LAST_RESULT + TableNames.TEMP_SUFFIX;
  }

  @Override
  public String getKeyName()
  {
    return "Id";
  }

  /** Replaces the rows of the table by the rows, the key column first; every column is text. */
  @Override
  public void writeRows(String table, String key, List<ValueMap> rows, int affected) throws Exception
  {
    ArrayList<String> names = new ArrayList<String>();
    for (ValueMap row : rows)
    {
      for (String name : row.getKeys())
      {
        if (!StringUtils.contains(names, name, true))
        {
          // Names match ignoring case, and the key column goes first: rows with Name then Id, key
          // Id, give the columns Id, Name.
          names.add(key != null && name.equalsIgnoreCase(key) ? 0 : names.size(), name);
        }
      }
    }
    ColumnDefinition2[] columns = new ColumnDefinition2[names.size()];
    for (int i = 0; i < columns.length; i++)
    {
      // Type 12 is java.sql.Types.VARCHAR; every column is text of size 2000.
      columns[i] = new ColumnDefinition2(names.get(i), 12, 2000);
      // Ordinals count from 0 here, unlike SystemSchema's columns.
      columns[i].ordinal = i;
    }
    BatchResult result = new BatchResult(tables, table, columns, new ArrayList<Object[]>());
    // Emptied before the rows are added, so the table holds only these rows.
    result.clear();
    for (ValueMap row : rows)
    {
      result.addRow(row);
    }
  }
}
