package VelviMex;

/**
 * The result columns of a query that takes no parameters.
 */
class ColumnList extends ColumnSetBase
{
  public ColumnList(ColumnDefinition[] columns)
  {
    // The empty second array means the query has no parameter columns.
    super(0, columns, new ColumnDefinition[0]);
  }

  public int size()
  {
    return getOutputCount();
  }

  public ColumnDefinition get(int i) throws DataException
  {
    return getOutput(i);
  }
}
