/*
 * Value base whose execute, prepare and plan return null and whose isReady returns false until a
 * subclass overrides them. It also offers a per-instance cached lookup of the negative
 * precision-scale connection property.
 */
package VelviMex;

public abstract class AbstractTypeSupport implements Value {
    private Boolean negativeScaleSupport;

    protected AbstractTypeSupport() {
    }

    @Override
    public Object execute(AbstractSessionContext query, ExecutionOptions param) throws Exception {
        return null;
    }

    @Override
    public ResultHandle prepare(AbstractSessionContext query) throws Exception {
        return null;
    }

    @Override
    public CompiledStatement plan(AbstractSessionContext query) throws Exception {
        return null;
    }

    @Override
    public boolean isReady() throws Exception {
        return false;
    }

    protected boolean supportsNegativePrecisionScale(Connection2 conn) {
        // Cached after the first call, so later calls ignore the connection passed in. The default
        // is false.
        if (negativeScaleSupport == null) {
            negativeScaleSupport = getBooleanProperty(conn, ConnectionProperty.SupportsNegativePrecisionScale, false);
        }
        return negativeScaleSupport;
    }

    protected boolean getBooleanProperty(Connection2 conn, ConnectionProperty pKey, boolean defaultValue) {
        Object obj = conn.getProperty(pKey);
        // A missing or non-Boolean property yields defaultValue.
        if (obj instanceof Boolean) {
            return (boolean) obj;
        } else {
            return defaultValue;
        }
    }
}
