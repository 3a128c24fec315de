package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * Row set for the "PIVOT" transformation function.
 * <p/>
 * The first argument of the function selects the aggregation,
 * the remaining arguments name the columns added to the output.
 */
class PivotRowSet extends BaseRowSet {

    /**
     * List of column names to add to the output, as given from the second argument on
     */
    private List<String> pivotValues;

    /**
     * Aggregator that builds the pivoted rows
     */
    private PivotAggregator aggregator;

    /**
     * Flag indicating that the first argument is the count aggregation marker
     */
    private boolean hasCountAggregation;

    /**
     * Creates the row set from the pivot function call.
     */
    public PivotRowSet(FunctionCall func, RowSource parent) throws Exception {
        super(func.getContext(), parent);
        parsePivotData(func);
    }

    /**
     * Reads the aggregation and the pivot columns from the function arguments.
     */
    private void parsePivotData(FunctionCall func) throws Exception {
        // At least two arguments are required: the aggregation and one pivot column.
        if (func.getArguments() == null || func.getArguments().size() < 2) {
            throw ExceptionFactory.create(new ErrorInfo2("Wrong pivot data."));
        }

        pivotValues = new ArrayList<String>();

        // Remember which columns we going to use to the output
        for (int i = 1; i < func.getArguments().size(); i++) {
            String value = ((Expression2) func.getArguments().get(i)).getText();
            pivotValues.add(value);
        }

        // first parameter is aggregation function
        String fn = ((Expression2) func.getArguments().get(0)).getText();
        // A count aggregation is signalled by a fixed marker text in the first argument.
        hasCountAggregation = TextUtils.matches(fn, "_@@@PIVOT_COUNT_AGGREGATION@@@_");
    }

    /**
     * Columns named like a pivot value are left out of the default handling.
     *
     * @param column {@inheritDoc}
     * @param row    {@inheritDoc}
     */
    @Override
    public void processColumn(ColumnNode column, ColumnNode row) {

        // Source columns named like a pivot value are not added here, since createColumns adds
        // them as pivot outputs.
        if (row != null) {
            for (String value : pivotValues) {
                if (TextUtils.matches(row.getName(), value)) {
                    return;
                }
            }
        }
        super.processColumn(column, row);
    }

    /**
     * Initializes the row set and creates an instance
     * of {@link PivotAggregator}.
     *
     * @param context {@inheritDoc}
     * @throws Exception {@inheritDoc}
     */
    @Override
    public void initialize(ConnectionContext context) throws Exception {
        super.initialize(context);

        // Built after the base initialize, which must have set up the key columns.
        aggregator = new PivotAggregator(getKeyColumns(), pivotValues, hasCountAggregation);
    }

    /**
     * No need to do something here.
     */
    @Override
    protected void fetch(ConnectionContext context) throws Exception {
    }

    /**
     * Creates one result column per pivot value,
     * copying the definition of the first source column.
     *
     * @return the pivot result columns
     * @throws Exception
     */
    @Override
    protected ColumnInfo[] createColumns() throws Exception {
        RowSource[] source = getSources();
        if (source == null || source.length < 1) {
            throw ExceptionFactory.create(new ErrorInfo2(393217, "Pivot column should be specified."));
        }

        // All pivot columns copy the type, size and flags of the first source's current column;
        // only the name differs.
        ColumnInfo col = source[0].getColumn(source[0].getColumnIndex(), 0);


        // Create TVF result columns based on definition
        ColumnInfo[] result = new ColumnInfo[pivotValues.size()];
        int idx = 0;
        for (String value : pivotValues) {
            ColumnInfo newCol = new ColumnInfo(getOwner(),
                col.getCatalogName(), col.getSchemaName(), getTableName(), getTableName(), value, value,
                col.getDataType(), col.getTypeName(), col.getColumnSize(), col.getPrecision(), col.getScale(),
                col.getNullable(), col.isKey(), col.isReadOnly(), col.isAutoIncrement(),
                col.isHidden(), col.isCaseSensitive(), col.getDefaultValue(),
                (String) null, (String) null, (List<String>) null);

            result[idx++] = newCol;
        }

        return result;
    }

    /**
     * Passes the last cached rows to the aggregator and returns it.
     *
     * @param cache
     * @return
     * @throws Exception
     */
    @Override
    protected ExecutionOptions createResult(RowCache cache) throws Exception {
        // Only the last cached row batch is pivoted; an empty cache gives index -1 and fails.
        aggregator.setRows(cache.get(cache.size() - 1));
        return aggregator;
    }

    /**
     * Returns the row at the given position of the result.
     *
     * @param fetchState result built by {@link #createResult}
     * @return the data row
     */
    @Override
    protected DataRow getRow(ExecutionOptions fetchState, int cnt) throws Exception {
        // Rows are read from the aggregator built by createResult.
        return (DataRow) fetchState.getRow(cnt);
    }
}
