/*
 * Adapts a result set to the cursor interface. Column names are read once at construction, while
 * findColumn rescans the live column list case-insensitively. Row reads and deletes delegate to
 * the result set, with failures mapped to the bulk error category. close releases the result set
 * and then closes the row source.
 */
package VelviMex;

final class ColumnIndex
  extends ResultCursor
{
  private ExecutionOptions resultSet;
  private Refreshable rowSource;
  private String[] columnNames;
  private int fetchSize;

  public ColumnIndex(Refreshable rowSource, ExecutionOptions resultSet)
  {
    this(rowSource, resultSet, -1);
  }

  public ColumnIndex(Refreshable rowSource, ExecutionOptions resultSet, int fetchSize)
  {
    this.rowSource = rowSource;
    this.resultSet = resultSet;
    this.fetchSize = fetchSize;

    ColumnDefinition2[] columns = null;
    int colCount = 0;
    // If getColumns throws or returns null, colCount stays 0 and columnNames becomes an empty
    // array instead of raising an error.
    try
    {
      columns = this.resultSet.getColumns();
      colCount = columns.length;
    }
    catch (Exception e)
    {
    }
    this.columnNames = new String[colCount];
    for (int i = 0; i < colCount; i++)
    {
      this.columnNames[i] = columns[i].getName();
    }
  }

  @Override
  public int findColumn(String columnLabel)
  {
    if (resultSet == null)
    {
      return -1;
    }

    try
    {
      ColumnDefinition2[] columns = resultSet.getColumns();
      int numColumns = (columns == null) ? 0 : columns.length;

      for (int j = 0; j < numColumns; j++)
      {
        String columnName = columns[j].getName();

        // The first case-insensitive match wins, so with duplicate names the lowest index is
        // returned; any exception also yields -1.
        if (columnLabel.equalsIgnoreCase(columnName))
        {
          return j;
        }
      }
    }
    catch (Exception e)
    {
    }

    return -1;
  }

  @Override
  public int findColumn(Expression2 expr)
  {
    // Column references are looked up by column name and all other expressions by alias.
    String key = (expr instanceof ColumnReference)
      ? expr.getColumnName()
      : expr.getAlias();

    return findColumn(key);
  }

  @Override
  public boolean isAvailable()
  {
    if (resultSet != null)
    {
      try
      {
        return resultSet.isOpen();
      }
      catch (Exception e)
      {
      }
    }

    return false;
  }

  @Override
  public String[] getColumnNames()
  {
    return columnNames;
  }

  @Override
  public String[] getIndexes()
  {
    return null; // not available
  }

  @Override
  public int getFetchSize()
    throws ProtocolException
  {
    // -1 is what the two-argument constructor stores, meaning no fetch size was given.
    if (fetchSize == -1)
    {
      throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
    }

    return fetchSize;
  }

  @Override
  public boolean deleteRow(int keyFieldValue)
    throws ProtocolException
  {
    if (resultSet != null)
    {
      try
      {
        // Returns true whenever moveTo completes without throwing; a null result set returns
        // false.
        resultSet.moveTo(keyFieldValue);
        return true;
      }
      catch (Exception e)
      {
        throw ErrorMapper.map(e, ErrorCategory.BULK);
      }
    }

    return false;
  }

  @Override
  public String getRowValue(int rowIndex)
    throws ProtocolException
  {
    if (rowIndex < 0)
    {
      return null;
    }

    if (resultSet != null)
    {
      try
      {
        return (String)resultSet.getValue(rowIndex, 12);
      }
      catch (Exception e)
      {
        throw ErrorMapper.map(e, ErrorCategory.BULK);
      }
    }

    return null;
  }

  @Override
  public void close()
    throws ProtocolException
  {
    // Each cleanup step has its own try, so a failure releasing the result set still lets the row
    // source be closed.
    try
    {
      resultSet.release();
    }
    catch (Exception e)
    {
    }
    try
    {
      rowSource.closeAll();
    }
    catch (Exception e)
    {
    }
  }

}
