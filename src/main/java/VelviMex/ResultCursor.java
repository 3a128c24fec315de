package VelviMex;

/**
 * A forward cursor of text values over the rows of a table of the operation layer (a temporary
 * table, an inline aggregate): columns are found by name and read by position from 0. The
 * cursor stands before the first row until {@link #next()} is called.
 */
abstract class ResultCursor
{
  /** The position of the column of that name, compared without regard to case; -1 when none. */
  public abstract int findColumn(String name);

  /** The position of the column an expression reads: a column by its name, else its alias. */
  public int findColumn(Expression2 expr)
  {
    // A column reference is looked up by its column name; any other expression only by its alias.
    return findColumn(expr instanceof ColumnReference ? expr.getColumnName() : expr.getAlias());
  }

  /** Same as {@link #findColumn(String)}. */
  public int columnIndex(String name)
  {
    return findColumn(name);
  }

  /** Whether the cursor can still be read. */
  public boolean isAvailable()
  {
    return true;
  }

  /** The names of the columns, in order. */
  public abstract String[] getColumnNames();

  /** The columns, described by their names. */
  public ColumnDefinition2[] getColumns() throws ProtocolException
  {
    String[] names = getColumnNames();
    ColumnDefinition2[] columns = new ColumnDefinition2[names.length];
    for (int i = 0; i < names.length; i++)
    {
      // Only names are known here, so each name is given for both constructor arguments.
      columns[i] = new ColumnDefinition2(names[i], names[i]);
    }
    return columns;
  }

  /** The names of the indexes over the rows; null when the cursor keeps none. */
  public String[] getIndexes()
  {
    return null;
  }

  /** The number of rows fetched at a time. */
  public int getFetchSize() throws ProtocolException
  {
    throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
  }

  /** Moves to the next row; false after the last one. */
  public boolean next() throws ProtocolException
  {
    throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
  }

  /** Same as {@link #next()}. */
  public boolean moveNext() throws ProtocolException
  {
    // Advances the cursor just as next() does; it is not a peek.
    return next();
  }

  /** Same as {@link #next()}: true when a next row was reached. */
  public boolean hasNext() throws ProtocolException
  {
    // Moves the cursor like next(): each call passes a row, so calling it and then next() skips
    // one.
    return next();
  }

  /** The number of rows; -1 when it is not known. */
  public int getRowCount() throws ProtocolException
  {
    // -1 means unknown, not empty.
    return -1;
  }

  /** Positions the cursor on the row with that key. */
  public boolean deleteRow(int key) throws ProtocolException
  {
    throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
  }

  /** The text of the column (by position) in the current row; null for a null value. */
  public String getRowValue(int column) throws ProtocolException
  {
    throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
  }

  /** Same as {@link #getRowValue(int)}. */
  public String getString(int column) throws ProtocolException
  {
    return getRowValue(column);
  }

  /** Whether the column of the current row holds an explicit NULL (not only no value). */
  public boolean isExplicitNull(int column) throws ProtocolException
  {
    // The base cursor cannot tell an explicit NULL from a missing value; cursors that can must
    // override this.
    return false;
  }

  /** Whether the column of the current row holds a value. */
  public boolean hasValue(int column) throws ProtocolException
  {
    // A negative position, such as a column findColumn did not find, has no value and is never
    // read.
    return column >= 0 && getString(column) != null;
  }

  /**
   * The base cursor holds nothing to release.
   */
  public void close() throws ProtocolException
  {
  }
}
