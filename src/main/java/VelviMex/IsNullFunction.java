/*
 * Implements ISNULL: returns the first argument unless it is null, otherwise the second, converted
 * to the result type the caller placed in the context.
 */
package VelviMex;

public class IsNullFunction extends BaseFunction {
    private boolean treatAsNullable;

    public IsNullFunction() {
        this(false);
    }

    public IsNullFunction(boolean treatAsNullable) {
        super("ISNULL", -99, 2, 2);
        this.treatAsNullable = treatAsNullable;
    }

    @Override
    public Object invoke(QueryContext queryContext, Object[] args) throws Exception {
        validateArguments(args);
        Object value = args[0] == null ? args[1] : args[0];
        ResultHandle resultType = queryContext.getContext();
        // With no type in the context the value is returned unconverted; for example, null and "b"
        // give "b".
        return resultType != null ? ValueFormatter.convert(value, resultType.sqlType, resultType.scale, null) : value;
    }

    @Override
    public boolean usesResultSetColumn() {
        return this.treatAsNullable;
    }
}
