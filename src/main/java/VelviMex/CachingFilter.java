/*
 * Wraps another RowFilter and renames each row's values before passing it on. begin is forwarded
 * unchanged. The first process call builds a name cache, and every call then rewrites the value
 * map's names from that cache before delegating.
 */
package VelviMex;

import java.util.Hashtable;

/**
 * Caches the name value pairs in map and converts back
 */
public class CachingFilter implements RowFilter {
    /**
     * Receives every begin and process call once the names have been applied.
     */
    private final RowFilter del;
    private Hashtable cache;
    /**
     * Used when supplied to the constructor; otherwise built on the first row.
     */
    private FieldCollector collector;

    public CachingFilter(RowFilter delegate, FieldCollector collector) {
        this.collector = collector;
        del = delegate;
    }

    @Override
    public void begin(QueryContext2 context) throws ProtocolException {
    	del.begin(context);
    }

    @Override
    public void process(OperationContext context) throws ProtocolException {
        ValueMap values = context.getValueMap();
        // The cache is built only once, so cacheNames only ever sees the first row's names and the
        // executor of that row's query.
        if (cache == null) {
            cache = new Hashtable();
            // Requires a Query stored under the "query" attribute of the context.
            Query query = (Query)context.getAttribute("query");
            QuerySpec spec = query.getExecutor().getSource().getSpec();
            if (collector == null)
                collector = Names.createCollector(context, spec.getCatalog(), spec.getSchema(), spec.getTable());

            Names.cacheNames(values.getNames(), collector, query.getExecutor(), cache);
        }
        Names.applyNames(values.getNames(), values.getValues(), cache);
    	del.process(context);
    }
}
