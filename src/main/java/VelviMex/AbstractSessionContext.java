package VelviMex;

import java.util.Hashtable;

/**
 * Abstract session context service.
 */
public abstract class AbstractSessionContext {
    protected boolean active;
    protected Hashtable<String, Object> attributes;
    protected Hashtable<String, Object> parameters;

    /**
     * The attribute table is created lazily, so a null table reads as empty.
     */
    public Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        } // @end if ()

        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new Hashtable<>();
        } // @end if ()

        // Setting null removes the key if it exists. A null for an absent key changes
        // nothing.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        } // @end if ()
    }

    public void clearAttributes() {
        if (attributes != null) {
            attributes.clear();
        } // @end if ()
    }

    public abstract Connection2 getConfig();

    public abstract Dialect getDialect();

    public abstract Dialect getTypeMapper();

    public abstract ValueAccessor getMetadata();

    public abstract Formatter getFormatter();

    public abstract boolean isConnected();

    public abstract Hashtable<String, Object> getAttributeMap();

    /** The state the functions of the statement keep between rows: the attribute table. */
    public Hashtable<String, Object> getStateStore() {
        return getAttributeMap();
    }

    public abstract ColumnDefinition2 evaluate(SelectItem next) throws Exception;

    /** The result-set column of the item (see {@link #evaluate(SelectItem)}). */
    public ColumnDefinition2 evaluate(Expression2 item) throws Exception {
        return evaluate((SelectItem) item);
    }

    public abstract CompiledStatement translateFunction(FunctionCall next) throws Exception;

    /** The connection the statement runs on: the configuration connection. */
    public Connection2 getConnection() {
        return getConfig();
    }

    /** True when VARCHAR column values passed to TIMESTAMP arguments are parsed as timestamps. */
    public boolean isDateParsingEnabled() {
        return true;
    }

    public TypeConverter getTypeConverter() {
        return new TypeConverter();
    }

}
