package VelviMex;

import java.util.List;

/**
 * Batch executor that selects between API bulk operations, aggregate
 * operations or a combination of both, based on connection settings
 * and the capabilities of the target table.
 */
public class BulkDmlStrategy extends BatchExecutor {

    public BulkDmlStrategy(Connection2 config, DbConnection connection) {
        super(config, connection);
    }

    /**
     * Stores the chosen strategy in the session. A bulk context is created only for API or
     * COMBINED, and later steps expect it to exist for those strategies.
     */
    @Override
    protected void putExecutionStrategy(QueryContext3 session, Query query, QuerySpec top) throws ProtocolException {
        // Setup bulk execution strategy.
        BulkStrategy strategy = resolveStrategy((DataConnection) config, query, top);
        session.getSession().put("BulkExecutionStrategy", strategy);
        // Create bulk tracking context
        if (strategy == BulkStrategy.API || strategy == BulkStrategy.COMBINED) {
            BulkContext context = new BulkContext(strategy);
            session.getSession().put("BulkCUDContext", context);
        } // @end if ()
    }

    @Override
    protected void finishBatchRow(QueryContext3 session, BatchInfo batch, int groupId, int groupCount, int batchSize) throws Exception {
        BulkStrategy strategy = getStrategy(session);

        // Execute bulk operation
        if (strategy == BulkStrategy.API || strategy == BulkStrategy.COMBINED) {
            // Flushes once, before the last batch (index batchSize - 1) runs: its statement sends the run.
            if (groupCount == batchSize - 1) {
                BulkContext bulk = (BulkContext) session.getSession().getAttribute("BulkCUDContext");
                bulk.flush();
            } // @end if ()
        } // @end if ()
        // Continue with regular execution operation.
        super.finishBatchRow(session, batch, groupId, groupCount, batchSize);
    }

    @Override
    protected void processBatchItem(QueryContext3 session, ResultSetGrouper.RowGroup group, BatchResult next, ResultSetGrouper parent) throws ProtocolException {
        BulkStrategy strategy = getStrategy(session);

        // For API and COMBINED, items are processed inside executeBatch instead, so they are not
        // handled twice.
        if (strategy == BulkStrategy.API || strategy == BulkStrategy.COMBINED) {
        } else {
            super.processBatchItem(session, group, next, parent);
        } // @end if ()
    }

    @Override
    protected ExecutionOptions executeBatch(QueryContext3 session, BatchResult result, DataConnection config, ResultSetGrouper parent, int batchSize) throws Exception {
        BulkStrategy strategy = getStrategy(session);

        // Add rows to bulk operation.
        if (strategy == BulkStrategy.API || strategy == BulkStrategy.COMBINED) {
            BulkContext bulk = (BulkContext) session.getSession().get("BulkCUDContext");
            List<ResultSetGrouper.RowGroup> groups = parent.getGroups();

            // Assumes the grouper holds at least batchSize groups; otherwise get throws.
            for (int i = 0; i < batchSize; ++i) {
                // Get rows from current group.
                ResultSetGrouper.RowGroup g = groups.get(i);
                int rows = g.size();
                // Record group data to bulk with row number mark.
                bulk.getWriter().record(rows, i);
                // Process regular API operation.
                super.processBatchItem(session, g, result, parent);
            } // @end for ()
        } // @end if ()

        // The regular batch execution runs for every strategy, including the bulk ones.
        return super.executeBatch(session, result, config, parent, batchSize);
    }

    @Override
    protected String[] getFieldNames(QueryContext3 session, Query op, SelectFields fields, FieldCollector context) throws ProtocolException {
        // No field names for bulk API execution.
        if (getStrategy(session) == BulkStrategy.API) {
            // An empty array, not null, for the pure API strategy.
            return new String[]{};
        }

        return super.getFieldNames(session, op, fields, context);
    }

    private BulkStrategy resolveStrategy(DataConnection config, Query query, QuerySpec spec) throws ProtocolException {
        // Check if bulk processing should be used.
        boolean supported = ShopifyApiHelper.isFeatureEnabled(config, 202601) &&
                StringUtil.toBoolean(config.getSetting("UseBulkApi"), false);

        // Resolve bulk capabilities of the table.
        String[] ref = ((NameResolver) config.getNameResolver()).resolveNames(config, query.getSourceBlock(), spec.getCatalog(), spec.getTableName(), spec.getSchema());
        boolean rt = false;
        // Only INSERT, UPDATE and DELETE can match a table capability; any other operation leaves
        // rt false.
        switch (query.getOperation()) {
            case INSERT: {
                rt = StringUtil.contains(ref, "BULK_INSERT");
                break;
            } // @end case ()

            case UPDATE: {
                rt = StringUtil.contains(ref, "BULK_UPDATE");
                break;
            } // @end case ()

            case DELETE: {
                rt = StringUtil.contains(ref, "BULK_DELETE");
                break;
            } // @end case ()

            default: {
                break;
            } // @end case ()
        }

        // Both available gives COMBINED, API only gives API, table capability only gives
        // AGGREGATE, and neither gives NONE.
        if (supported && rt) {
            return BulkStrategy.COMBINED;
        } // @end if ()

        if (supported) {
            // Use bulk API.
            return BulkStrategy.API;
        } else if (rt) {
            // Fallback to aggregate query if bulk API is not enabled.
            return BulkStrategy.AGGREGATE;
        } else {
            return BulkStrategy.NONE;
        }
    }

    private BulkStrategy getStrategy(QueryContext3 session) {
        return (BulkStrategy) session.getSession().getAttribute("BulkExecutionStrategy");
    }
}
