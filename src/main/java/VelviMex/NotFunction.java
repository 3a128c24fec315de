/*
 * Logical negation of a wrapped executor's result: null passes through as null, and anything else
 * goes through the dialect's toBoolean with false as its default and is inverted. Readiness comes
 * from the wrapped executor, and prepare always returns ResultHandle.DEFAULT.
 */
package VelviMex;

public final class NotFunction extends AbstractTypeSupport {

    public NotFunction(QueryExecutor input) {
        this.source = input;
    }

    @Override
    public Object execute(AbstractSessionContext con, ExecutionOptions opt) throws Exception {
        Object value = source.execute(con, opt);
        if (value == null) {
            return null;
        }
        Dialect2 dialect = con.getDialect();
        return !dialect.toBoolean(value,false);
    }

    @Override
    public boolean isReady() throws Exception {
        return source.isReady();
    }

    private final QueryExecutor source;

    @Override
    public ResultHandle prepare(AbstractSessionContext con) throws Exception {
        return ResultHandle.DEFAULT;
    }

}
