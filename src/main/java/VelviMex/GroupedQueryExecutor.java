/*
 * Runs a DML statement on a special block in per-group batches. Rows are read from the block's
 * batch result, grouped by columns a subclass chooses, and each group is loaded back into the
 * batch result and executed through the base executor. The outcomes each execution leaves in the
 * LastResultInfo result are recorded against the group. finish then writes the kept outcome rows
 * and the total affected count through the connection's row writer. Blocks that are not special,
 * or that have no batch result, are executed once by the base class.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Abstract executor base class that performs a grouped query in pieces.
 */
public abstract class GroupedQueryExecutor
  extends BaseExecutor
{
  public GroupedQueryExecutor(Connection2 connection, DbConnection dbConnection)
  {
    super(connection, dbConnection);
  }

  @Override
  public ExecutionOptions execute(QueryContext3 context, BatchInfo batch, int queryTimeout)
    throws Exception
  {
    DataConnection dataConn = (DataConnection)connection;

    DmlStatement request = context.getRequest().getStatement();
    QueryBlock block = request.getBlock();

    // Only handle the special blocks
    if (Names.isSpecialBlock(block) == false)
    {
      return super.execute(context, batch, queryTimeout);
    }

    DataSession session = dataConn.getSession();

    // LastResultInfo collects per-execution outcome rows; fillGroup reads and clears it after
    // every batch.
    QuerySpec lastResultSpec = QuerySpec.of("LastResultInfo").normalize();
    BatchResult lastResultInfo = resultFor(session, lastResultSpec);

    QuerySpec requestSpec = specOf(block);
    BatchResult batchResultInfo = resultFor(session, requestSpec);

    // no batch result for this block: execute normally
    if (batchResultInfo == null)
    {
      ExecutionOptions result = super.execute(context, batch, queryTimeout);
      // Passing null as the target means the outcome rows already in LastResultInfo are only
      // filtered and written, not added to it a second time.
      recordAffected(dataConn, result.getAffectedRows(), null, lastResultInfo.getRows());
      return result;
    }

    QuerySpec baseSpec = block.getNode().getSpec();

    // get select fields and statements for filtering
    SelectFields selectFields = Names.selectFields(dataConn,
      baseSpec.getSchema(), baseSpec.getTable(), baseSpec.getAlias(), false, false);

    FieldCollector collector = Names.collectFields((Connection2)dataConn,
      selectFields.getTable(),
      selectFields.getColumns(),
      selectFields.getFilter());

    // prepare is an empty hook here and runs before groupColumns and before any rows are read.
    prepare(context, request, baseSpec);

    String[] groupFieldNames = groupColumns(context, request, selectFields, collector);

    ResultCursor results = session.openCursor(requestSpec);
    CursorBinding resultsStream = new CursorBinding(results, request, dataConn);

    ColumnDefinition2[] batchColumnTypes = batchResultInfo.getColumns();
    ArrayList<String> orderedColumnNames = StringUtils.toList(resultsStream.columnNames);

    ResultSetGrouper resultGrouper = new ResultSetGrouper(results, resultsStream, groupFieldNames);
    resultGrouper.loadRows(results);

    // BatchSize is read from the connection, falling back to DataConnection's default for that
    // setting.
    int batchSize = StringUtils.toInt(StringUtils.valueOrDefault(
      dataConn.getSetting("BatchSize"),
      DataConnection.defaultSetting("BatchSize")));

    // Regroup all the rows
    int[] counts = batchIndices(resultGrouper, batchSize);
    resultGrouper.regroup(counts);

    List<ResultSetGrouper.RowGroup> groups = resultGrouper.getGroups();
    int batchCount = groups.size();

    // Each group gets a freshly reset batch result with the saved column types and names, holding
    // only that group's rows, before the base executor runs.
    for (int i = 0; i < batchCount; i++)
    {
      //Reset the batch for this set of iterations
      session.resetResult(requestSpec);
      session.setColumns(requestSpec, batchColumnTypes);

      BatchResult currentBatch = resultFor(session, requestSpec);
      currentBatch.setColumnNames(orderedColumnNames);

      ResultSetGrouper.RowGroup rowGroup = groups.get(i);

      for (Vector row : rowGroup.getRows())
      {
        currentBatch.addRow(row);
      }

      executeBatch(context, batch, queryTimeout, i, batchCount);

      // Fill the results into the result grouper
      fillGroup(context, rowGroup, lastResultInfo, resultGrouper);
    }

    return finish(context, lastResultInfo, dataConn, resultGrouper, batchCount);
  }

  protected void executeBatch(QueryContext3 context, BatchInfo batch, int queryTimeout,
                              int batchIndex, int batchCount)
    throws Exception
  {
    ExecutionOptions result = null;

    // The per-batch result is released and discarded. If super.execute throws, result stays null
    // and the exception propagates with nothing to release.
    try
    {
      result = super.execute(context, batch, queryTimeout);
    }
    finally
    {
      if (result != null)
      {
        result.release();
      }
    }
  }

  protected ExecutionOptions finish(QueryContext3 context,
                           BatchResult lastResultInfo,
                           DataConnection dataConn,
                           ResultSetGrouper resultGrouper,
                           int batchCount)
    throws Exception
  {
    int affectedRowCount = resultGrouper.getAffectedRows();
    // Unlike the fallback path, lastResultInfo is passed here, so every grouped result row is also
    // added to it.
    recordAffected(dataConn, affectedRowCount, lastResultInfo, resultGrouper.getResults());

    // Finalize the results
    return new ResultBuilder(dataConn, null).withAffectedRows(affectedRowCount).build();
  }

  protected void recordAffected(
    DataConnection dataConn,
    int affectedRowCount,
    BatchResult lastResultInfo,
    Iterable<ValueMap> resultRows)
    throws Exception
  {
    ArrayList<ValueMap> valid = new ArrayList<ValueMap>();

    // Add all the rows to the result info
    for (ValueMap values : resultRows)
    {
      if (lastResultInfo != null)
      {
        lastResultInfo.addRow(values);
      }

      // Keep rows without an affected rows count or with a positive one
      String affectedRows = values.getValue("AffectedRows");
      // For example, an AffectedRows value of "3" or a blank value is kept, while "0" or "-1" is
      // dropped; rows are added to lastResultInfo either way.
      if (StringUtils.isBlank(affectedRows) ||
          StringUtils.toInt(affectedRows) > 0)
      {
        valid.add(values);
      }
    }

    // The row writer receives its own table and key names, plus the filtered rows and the total
    // count.
    RowWriter rowWriter = dataConn.getRowWriter();
    rowWriter.writeRows(rowWriter.getTableName(),
      rowWriter.getKeyName(), valid, affectedRowCount);
  }

  protected void prepare(QueryContext3 context, DmlStatement request, QuerySpec baseSpec)
    throws ProtocolException
  {
    // Does nothing by default
  }

  protected abstract String[] groupColumns(QueryContext3 context,
     DmlStatement request, SelectFields selectFields, FieldCollector collector)
    throws ProtocolException;

  private static QuerySpec specOf(QueryBlock block)
  {
    // Drops everything from the last '#': "Orders#2" gives "Orders", "a#b#c" gives "a#b", and a
    // name without '#' is unchanged.
    String queryName = Names.blockName(block);
    int lastHashIndex = queryName.lastIndexOf("#");

    if (lastHashIndex != -1)
    {
      queryName = queryName.substring(0, lastHashIndex);
    }

    return QuerySpec.of(queryName).normalize();
  }

  protected static BatchResult resultFor(DataSession session, QuerySpec spec)
    throws Exception
  {
    // The factory must be a QueryFactory, otherwise the cast throws ClassCastException.
    QueryFactory factory = (QueryFactory)session.getFactory(spec);

    return factory.createResult(spec);
  }

  protected int[] batchIndices(ResultSetGrouper resultGrouper, int batchSize)
  {
    // Makes one count per current group, each equal to batchSize: three groups with a batch size
    // of 100 give {100, 100, 100}, and a size of 0 or less gives an empty array.
    if (batchSize > 0)
    {
      int[] counts = new int[resultGrouper.getGroups().size()];
      for (int i = 0; i < counts.length; i++)
      {
        counts[i] = batchSize;
      }

      return counts;
    }
    else
    {
      return new int[0];
    }
  }

  protected void fillGroup(QueryContext3 context, ResultSetGrouper.RowGroup rowGroup,
                        BatchResult resultInfo,
                        ResultSetGrouper resultGrouper)
    throws ProtocolException
  {
    List rows = resultInfo.getRows();

    // Outcome row j is recorded against the group by its position; clearing afterwards makes the
    // next batch's rows start again at index 0.
    for (int j = 0; j < rows.size(); j++)
    {
      ValueMap values = (ValueMap)rows.get(j);
      resultGrouper.recordResult(rowGroup, j, values);
    }
    resultInfo.clear();
  }

}
