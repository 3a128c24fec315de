/*
 * Evaluates one function call inside a query. plan() resolves the call through the session once
 * and caches the compiled function, and prepare() works out and caches the result type. execute()
 * either reads the value already held in the current result set column, or evaluates every
 * argument executor into the shared values buffer and invokes the compiled function. The prepared
 * type reaches the function through a context object that is set just before invoke and cleared
 * after it. isReady() tells whether the whole call can be evaluated ahead of time.
 */
package VelviMex;

import java.util.Iterator;
import java.util.List;

public class AggregateFunction extends AbstractTypeSupport {
    /**
     * Argument buffer sized to the argument list, or 0 when that list is null, and overwritten on
     * each execute. prepare passes it to resolveType as it stands, so before the first execute
     * every slot is null.
     */
    protected final Object[] values;
    protected final FunctionCall column;
    private final String functionName;
    private final List<QueryExecutor> args;
    /**
     * This field and the next two are filled lazily by plan(), prepare() and createContext(). Each
     * is then reused for every later call, whatever session that call passes.
     */
    private CompiledStatement function;
    private ResultHandle resultType;
    private QueryContext context;

    public AggregateFunction(FunctionCall functionCall, String name, List<QueryExecutor> list) {
        this.column = functionCall;
        this.functionName = name;
        this.args = list;
        this.function = null;
        this.values = new Object[this.args == null ? 0 : this.args.size()];
        this.context = null;
    }

    @Override
    public Object execute(AbstractSessionContext sessionContext, ExecutionOptions executionOptions) throws Exception {
        CompiledStatement plan = plan(sessionContext);
        // A function that uses a result set column returns the value already computed at that
        // column's ordinal and skips argument evaluation. A column the session cannot find is an
        // SQL error.
        if (plan.usesResultSetColumn()) {
            ColumnDefinition2 columnDefinition = sessionContext.evaluate((Expression2) this.column);
            if (columnDefinition == null) {
                throw ErrorMapper.createException(ErrorCategory.SQL, "Unable to find the '{0}' column in the ResultSet.", new Object[]{this.column.getName()});
            }
            return executionOptions.getValue(columnDefinition.getOrdinal());
        }
        int[] argumentTypes = null;
        // Only BaseFunction plans expose declared argument types. For any other plan the timestamp
        // parsing below is never tried.
        if (plan instanceof BaseFunction) {
            argumentTypes = ((BaseFunction) plan).getArgumentTypes();
        }
        // The loop is bounded by values.length, so a null argument list gives no iterations and
        // args is never touched. A null executor supplies a null argument.
        for (int i = 0; i < this.values.length; i++) {
            QueryExecutor queryExecutor = this.args.get(i);
            Object value = queryExecutor == null ? null : queryExecutor.execute(sessionContext, executionOptions);
            // A VARCHAR (12) column value passed where a TIMESTAMP (93) argument is expected gets parsed first
            if (argumentTypes != null && i < argumentTypes.length && sessionContext.isDateParsingEnabled() && (queryExecutor instanceof ColumnArgument) && queryExecutor.prepare(sessionContext).sqlType == 12 && argumentTypes[i] == 93 && (value instanceof String)) {
                value = sessionContext.getTypeConverter().parseTimestamp(value, (Collation) null);
            }
            this.values[i] = value;
        }
        // The context is created once per node and reused, so the result type has to be set
        // freshly on each call.
        QueryContext createContext = createContext(sessionContext);
        createContext.setContext(prepare(sessionContext));
        try {
            return plan.invoke(createContext, this.values);
        } finally {
            // Clears the type even when invoke throws, so the reused context never carries it into
            // another call.
            createContext.setContext(null);
        }
    }

    @Override
    public ResultHandle prepare(AbstractSessionContext sessionContext) throws Exception {
        // Computed only once; later calls return the cached handle.
        if (this.resultType == null) {
            Connection2 connection = sessionContext.getConnection();
            CompiledStatement plan = plan(sessionContext);
            int type = plan.resolveType(this.values);
            // -99 means the type comes from the result set column or from an argument
            if (-99 == type) {
                if (plan.usesResultSetColumn()) {
                    ColumnDefinition2 columnDefinition = sessionContext.evaluate((Expression2) this.column);
                    if (columnDefinition != null) {
                        this.resultType = new ResultHandle(columnDefinition.getSqlType(), columnDefinition.getPrecision(), columnDefinition.getScale(), columnDefinition.getDisplaySize());
                    }
                }
                if (this.resultType == null && plan.inheritsArgumentType() && this.args != null) {
                    // With six CASE arguments (operand, when, then, when, then, else), indexes 0,
                    // 1 and 3 are skipped and 2, 4 and 5 are tried. Index 5 is odd but is the last
                    // one, so the ELSE value still counts. Otherwise the first argument whose
                    // prepared type is not -99 wins.
                    for (int i = 0; i < this.args.size(); i++) {
                        // CASE (operand, when, then, ..., else) gives its THEN and ELSE values
                        if (plan instanceof CaseFunction && (i == 0 || i % 2 == 1 && i < this.args.size() - 1)) continue;
                        ResultHandle argType = this.args.get(i).prepare(sessionContext);
                        if (-99 != argType.sqlType) {
                            this.resultType = argType;
                            break;
                        }
                    }
                }
            }
            // This is the fallback when the type was not -99 or no column or argument supplied
            // one. It uses the default precision, scale and display size for that type, which may
            // itself still be -99.
            if (this.resultType == null) {
                int[] attributes = TypeResolver.getTypeAttributes(connection, type, null, null, null, false);
                this.resultType = new ResultHandle(type, attributes[0], attributes[1], attributes[2]);
            }
        }
        return this.resultType;
    }

    @Override
    public CompiledStatement plan(AbstractSessionContext sessionContext) throws Exception {
        // Resolved once through the session; a call that cannot be translated fails with the
        // stored function name.
        if (this.function == null) {
            this.function = sessionContext.translateFunction(this.column);
            if (this.function == null) {
                throw ErrorMapper.createException(ErrorCategory.SQL, "The function '{0}' is not supported.", new Object[]{this.functionName});
            }
        }
        return this.function;
    }

    @Override
    public boolean isReady() throws Exception {
        // A function that is not yet planned counts as pre-evaluable here, so only the arguments
        // decide.
        if (this.function == null || this.function.isPreEvaluable()) {
            if (this.args == null) {
                return true;
            }
            // Returns true only when every argument is non-null and itself ready. The first null
            // or unready argument gives false, and an empty list gives true.
            boolean ready = true;
            Iterator it = this.args.iterator();
            while (true) {
                boolean result = ready;
                if (!it.hasNext()) {
                    return result;
                }
                QueryExecutor queryExecutor = (QueryExecutor) it.next();
                if (queryExecutor == null || !queryExecutor.isReady()) {
                    break;
                }
                ready = result;
            }
            return false;
        }
        return false;
    }

    protected int getArgCount() {
        if (this.args != null) {
            return this.args.size();
        }
        return 0;
    }

    /**
     * Valid only for indexes below getArgCount().
     */
    protected QueryExecutor getArg(int i) {
        return this.args.get(i);
    }

    protected QueryContext createContext(AbstractSessionContext sessionContext) {
        // Built on the first call from that session's connection and handed back to every later
        // call.
        if (this.context == null) {
            this.context = new DefaultExecutionContext((Connection) sessionContext.getConnection());
        }
        return this.context;
    }
}
