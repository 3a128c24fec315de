package VelviMex;

/**
 * A key that orders itself against another key under a connection's context (collation and such).
 */
interface ContextKey
{
    /**
     * Negative, zero or positive as this key sorts before, with or after the other key; other may
     * be null.
     */
    int compareWith(ContextKey other, ConnectionContext context);
}
