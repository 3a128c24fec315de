package VelviMex;

/**
 * The same list as {@link ClauseList}.
 */
class NodeList<T> extends ClauseList<T>
{
}
