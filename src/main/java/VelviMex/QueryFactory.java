package VelviMex;

/**
 * Builds a batch result for one query spec.
 */
public interface QueryFactory {
    BatchResult create(QuerySpec table) throws Exception;
}
