package VelviMex;

/**
 * Builds a batch result for one query spec.
 */
public interface QueryFactory {
    BatchResult create(QuerySpec table) throws Exception;

    /** Same as {@link #create(QuerySpec)}. */
    default BatchResult createResult(QuerySpec table) throws Exception {
        return create(table);
    }

    /** Same as {@link #create(QuerySpec)}. */
    default BatchResult execute(QuerySpec table) throws Exception {
        return create(table);
    }
}
