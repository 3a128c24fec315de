package VelviMex;

/**
 * The same list as {@link ClauseList}.
 */
class NodeList<T> extends ClauseList<T>
{
	/** The item at the position (from 0), as the value tree reads its lists. */
	public T getNode(int index)
	{
		// Delegates to get, so an index out of range fails as get does.
		return get(index);
	}
}
