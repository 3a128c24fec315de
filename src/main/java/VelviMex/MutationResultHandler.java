package VelviMex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The result writer of a mutation (see {@link ResultSetWriter}) under the names the result
 * collectors use: the records received are kept as {@link #records}, the request values per
 * column as {@link #columnMap}, the requested row count as {@link #rowCount}. A single change
 * emits its rows through the operation ({@link #finish()}); a batch makes the rows of
 * LastResultInfo, all at once ({@link #finishAll()}) or group by group ({@link #finishGroup(boolean)}).
 */
public class MutationResultHandler extends Executor
{
  /** The batch layout of the run: the number of request lines per group (BatchSize, at least 0). */
  protected static class Layout
  {
    private final int batchSize;

    public Layout(int batchSize)
    {
      this.batchSize = batchSize;
    }

    public int getBatchSize()
    {
      return batchSize;
    }
  }

  protected ArrayList<ValueMap> records;
  protected HashMap<ColumnDefinition2, String[]> columnMap;
  protected int rowCount;
  protected MutationType mutationType;
  /** The table the mutation changes. */
  protected SelectFields settings;
  /** The columns of the table. */
  protected FieldCollector columns;
  /** The request values of the row (the template of the result rows). */
  protected ValueMap headerNames;
  /** Whether the rows come from a temporary table (a batch), so results match requests by value. */
  protected boolean byName;
  /** The columns the mutation returns. */
  protected ArrayList<ColumnDefinition2> keys;
  protected Layout layout;

  @Override
  public void configure(ExecutionContext context, JsonObject template, AbstractMutationOperation operation,
    ArrayList<ColumnDefinition2> returnColumns, int minRows, MutationType type, HashMap<ColumnDefinition2, String[]> defaults,
    boolean batched, SelectFields table, FieldCollector fields, int affectedRows) throws ProtocolException
  {
    // The casts fail with ClassCastException unless the context is an OperationContext and the
    // template a ValueMap.
    dispatchRow((OperationContext) context, (ValueMap) template, operation, returnColumns, minRows, type, defaults, batched, table,
      fields, affectedRows);
  }

  /** Starts the results of one mutation request (the arguments of {@link ResultSetWriter#configure}). */
  public void dispatchRow(OperationContext context, ValueMap template, AbstractMutationOperation operation,
    ArrayList<ColumnDefinition2> returnColumns, int minRows, MutationType type, HashMap<ColumnDefinition2, String[]> defaults,
    boolean batched, SelectFields table, FieldCollector fields, int affectedRows) throws ProtocolException
  {
    // The writer is configured first. The collector then keeps its own copies, which sync() hands
    // back before each write.
    super.configure(context, template, operation, returnColumns, minRows, type, defaults, batched, table, fields, affectedRows);
    // Records start empty for each request, so results of an earlier request are not carried over.
    records = new ArrayList<ValueMap>();
    columnMap = defaults;
    rowCount = minRows;
    mutationType = type;
    settings = table;
    columns = fields;
    headerNames = template;
    byName = batched;
    keys = returnColumns;
    String size = connection == null ? null : connection.getSetting("BatchSize");
    // A missing BatchSize falls back to the driver default; a negative one becomes 0, so -5 gives
    // 0.
    layout = new Layout(Math.max(StringUtils.toInt(StringUtils.valueOrDefault(size, DataConnection.defaultSetting("BatchSize"))), 0));
  }

  @Override
  public void addRow(JsonObject row) throws ProtocolException
  {
    handleRecord((ValueMap) row);
  }

  /** Takes a result record of the mutation. */
  public void handleRecord(ValueMap record) throws ProtocolException
  {
    records.add(record);
  }

  @Override
  public void execute() throws ProtocolException
  {
    // A batch writes LastResultInfo rows; a single change emits through the operation.
    if (batched)
    {
      finishAll();
    }
    else
    {
      finish();
    }
  }

  /** Emits the result rows of a single change through the operation. */
  protected void finish() throws ProtocolException
  {
    // Must precede every writer call so the writer sees the records received since dispatchRow.
    sync();
    try
    {
      writeRows();
    }
    catch (BaseException e)
    {
      throw wrap(e);
    }
  }

  /** Makes the result rows of the batch the rows of LastResultInfo. */
  protected void finishAll() throws ProtocolException
  {
    // One group marked first, so the batch's rows replace those already in LastResultInfo.
    finishGroup(true);
  }

  /** Adds the result rows of one group to LastResultInfo; the first group replaces its rows. */
  protected void finishGroup(boolean firstGroup) throws ProtocolException
  {
    sync();
    try
    {
      buildResults(firstGroup);
    }
    catch (BaseException e)
    {
      throw wrap(e);
    }
  }

  @Override
  protected void checkErrors() throws ErrorChainException
  {
    verifyNoErrors();
  }

  /** Raises the first error the mutation reported. */
  protected void verifyNoErrors() throws ErrorChainException
  {
    super.checkErrors();
  }

  @Override
  protected void throwError(BaseException ex) throws ErrorChainException
  {
    // A ProtocolException goes through checkError before the writer's throwError; other kinds go
    // straight there.
    if (ex instanceof ProtocolException)
    {
      checkError((ProtocolException) ex);
    }
    super.throwError(ex);
  }

  /** Raises the error with its detail text. */
  protected void checkError(ProtocolException ex) throws ErrorChainException
  {
    super.throwError(ex);
  }

  /** The result row for the request line at the index: its status, error and request values. */
  protected ValueMap toResultRow(ValueMap row, int index, String error) throws ProtocolException
  {
    sync();
    try
    {
      return (ValueMap) decorateRow(row, index, error);
    }
    catch (BaseException e)
    {
      throw wrap(e);
    }
  }

  /** Hands the collector's state to the writer's fields. */
  private void sync()
  {
    // A new list is made, so records taken later do not change the rows already handed to the
    // writer.
    rows = new ArrayList<JsonObject>(records);
    defaults = columnMap;
    minRows = rowCount;
    commandType = mutationType;
  }

  private static ProtocolException wrap(BaseException e)
  {
    // A ProtocolException passes through unchanged; other kinds are wrapped.
    return e instanceof ProtocolException ? (ProtocolException) e : ExceptionFactory.wrap(e);
  }
}
