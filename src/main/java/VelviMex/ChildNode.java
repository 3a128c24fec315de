package VelviMex;

/**
 * A node as its parent in a transform tree sees it: the parent is valid only when each child is.
 */
interface ChildNode
{
	/**
	 * One invalid child makes its parent invalid.
	 */
	boolean isValid();
}
