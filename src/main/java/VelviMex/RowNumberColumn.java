/*
 * Hidden aggregate column named _ROW_NUMBER_ whose value is the current row number of the
 * RowSession it runs in; any other context fails the cast.
 */
package VelviMex;

import java.util.List;

public final class RowNumberColumn extends AggregateFunction
{
    public RowNumberColumn(final FunctionCall functionCall, final List<QueryExecutor> list) {
        super(functionCall, "_ROW_NUMBER_", list);
    }
    
    @Override
    public Object execute(final AbstractSessionContext abstractSessionContext, final ExecutionOptions executionOptions) throws Exception {
        return ((RowSession)abstractSessionContext).getRowNumber();
    }
    
    @Override
    public boolean isVisible() {
        return false;
    }
}
