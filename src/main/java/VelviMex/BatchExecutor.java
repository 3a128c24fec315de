package VelviMex;

import java.util.ArrayList;

/**
 * Runs a change fed by a temporary table in batches (see {@link GroupedQueryExecutor}), under the
 * names the batch strategies override: the rows are grouped by the columns bound to the scalar
 * arguments of the table's mutation (rows of one group go into one mutation), each group split
 * into batches of BatchSize rows.
 */
public abstract class BatchExecutor extends GroupedQueryExecutor
{
  protected final Connection2 config;

  public BatchExecutor(Connection2 config, DbConnection connection)
  {
    super(config, connection);
    this.config = config;
  }

  @Override
  protected void prepare(QueryContext3 context, DmlStatement request, QuerySpec baseSpec) throws ProtocolException
  {
    // The strategy hook runs here, before the rows are grouped.
    putExecutionStrategy(context, Query.of(request), baseSpec);
  }

  /** Sets up how the batches are sent, before the rows are grouped; nothing by default. */
  protected void putExecutionStrategy(QueryContext3 session, Query query, QuerySpec top) throws ProtocolException
  {
  }

  @Override
  protected String[] groupColumns(QueryContext3 context, DmlStatement request, SelectFields selectFields, FieldCollector collector) throws ProtocolException
  {
    return getFieldNames(context, Query.of(request), selectFields, collector);
  }

  /**
   * The columns the rows are grouped by: those bound to the scalar (non-list) arguments of the
   * mutation the table configures for the operation (other:insertMutationConfig "name:Type, ...",
   * a column bound by its other:insertMutation path: the argument or a path below it).
   */
  protected String[] getFieldNames(QueryContext3 session, Query op, SelectFields fields, FieldCollector context) throws ProtocolException
  {
    // The operation name is lowercased to build the keys. For example, INSERT reads
    // other:insertMutationConfig and the column property other:insertMutation.
    String kind = op.getOperation().name().toLowerCase();
    String config = fields.getProperty("other:" + kind + "MutationConfig");
    ArrayList<String> names = new ArrayList<String>();
    for (String entry : StringUtils.split(config, true, ",", true))
    {
      String[] parts = StringUtils.split(entry, true, ":", true);
      // An entry without a type, or with a list type, groups nothing. For example, "id:ID,
      // tags:[String]" groups only by the columns bound to id.
      if (parts.length < 2 || parts[1].startsWith("["))
      {
        continue;
      }
      for (ColumnDefinition2 column : context.getColumns())
      {
        String path = column.getProperty("other:" + kind + "Mutation");
        // A path matches when it equals the argument or lies below it after a "/". For example,
        // "id" matches "id" and "id/x" but not "idx".
        if (path != null && (path.equals(parts[0]) || path.startsWith(parts[0] + "/")))
        {
          names.add(column.getName());
        }
      }
    }
    return names.toArray(new String[0]);
  }

  @Override
  protected void executeBatch(QueryContext3 context, BatchInfo batch, int queryTimeout, int batchIndex, int batchCount) throws Exception
  {
    // The arguments are passed on in the order they were received.
    finishBatchRow(context, batch, queryTimeout, batchIndex, batchCount);
  }

  /** Runs the statement for one batch (its rows are in the temporary table now). */
  protected void finishBatchRow(QueryContext3 session, BatchInfo batch, int groupId, int groupCount, int batchSize) throws Exception
  {
    // super is needed here: executeBatch is overridden in this class to call this method, so
    // calling it without super would loop.
    super.executeBatch(session, batch, groupId, groupCount, batchSize);
  }

  @Override
  protected void fillGroup(QueryContext3 context, ResultSetGrouper.RowGroup rowGroup, BatchResult resultInfo, ResultSetGrouper resultGrouper) throws ProtocolException
  {
    processBatchItem(context, rowGroup, resultInfo, resultGrouper);
  }

  /** Takes the result rows of a batch run for the rows of the group. */
  protected void processBatchItem(QueryContext3 session, ResultSetGrouper.RowGroup group, BatchResult next, ResultSetGrouper parent) throws ProtocolException
  {
    // super is needed here: fillGroup is overridden in this class to call this method, so calling
    // it without super would loop.
    super.fillGroup(session, group, next, parent);
  }

  @Override
  protected ExecutionOptions finish(QueryContext3 context, BatchResult lastResultInfo, DataConnection dataConn, ResultSetGrouper resultGrouper, int batchCount) throws Exception
  {
    // This is the overload that takes a DataConnection, not the batch-running executeBatch above.
    return executeBatch(context, lastResultInfo, dataConn, resultGrouper, batchCount);
  }

  /** Records the results of every batch and makes the result of the change. */
  protected ExecutionOptions executeBatch(QueryContext3 session, BatchResult result, DataConnection config, ResultSetGrouper parent, int batchSize) throws Exception
  {
    // super is needed here: finish is overridden in this class to call this method, so calling it
    // without super would loop.
    return super.finish(session, result, config, parent, batchSize);
  }
}
