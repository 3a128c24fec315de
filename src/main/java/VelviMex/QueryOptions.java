package VelviMex;

/**
 * Options of one query run; its callers only pass it along.
 */
public class QueryOptions
{
}
