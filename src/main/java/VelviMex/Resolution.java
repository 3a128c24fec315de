package VelviMex;

/**
 * What a connection resolves for a query block before its function rewriters run (see
 * {@link Connection2#evaluate(QueryBlock)}); a connection without such resolution gives null.
 */
class Resolution
{
}
