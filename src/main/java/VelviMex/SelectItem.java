package VelviMex;

/**
 * The same node as {@link Expression} (see there).
 */
abstract class SelectItem extends SqlExpression
{
	/** The table spec the item is qualified with (a column's or a star's), or null. */
	public QuerySpec getTable()
	{
		// Unqualified by default; item classes that carry a table override this.
		return null;
	}
}
