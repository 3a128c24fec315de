package VelviMex;

/**
 * The abstract query-context; gives access to the current record and the parts of the query.
 */
public abstract class QueryContext {

  private ResultHandle context;

  /**
   * The record cursor; the current data-row that can be accessed through {@link #getValue(String)}.
   *
   * @return the currently accessible data-row if any; <i>null</i>, otherwise.
   * @see #getValue(String)
   */
  public abstract Connection2 getRecord();

  /**
   * Flag denoting whether this context can be accessed.
   *
   * @return <i>true</i> if the query-context is currently initialized; <i>false</i>, otherwise.
   */
  public abstract boolean isReady();

  /**
   * Returns the expression that determines which data-rows are included in the query's result-set.
   *
   * @return the criterion-expression.
   */
  public abstract ValueAccessor getCondition();

  /**
   * Returns the formatter of this context.
   *
   * @return the formatter instance.
   */
  public abstract Formatter getTarget();

  /**
   * Returns the query's left-operand.
   *
   * @return the left-side dialect-object.
   */
  public abstract Dialect getLeftOperand();

  /**
   * Returns the query's right-operand.
   *
   * @return the right-side dialect-object.
   */
  public abstract Dialect getRightOperand();

  /**
   * Returns the value of the column with the specified name in the current record.
   *
   * @param columnName the name of the column.
   * @return the column data-value, or <i>null</i> if there is no current record.
   * @throws Exception
   */
  public Object getValue(String columnName) throws Exception {
    // Returns null for any column when no record is current, rather than throwing.
    Connection2 row = getRecord();
    return row == null ? null : row.getField(columnName);
  }

  /**
   * Returns whatever setContext stored; null until it has been set.
   */
  public ResultHandle getContext() {
    return context;
  }

  public void setContext(ResultHandle context) {
    this.context = context;
  }
}
