package VelviMex;

/**
 * The kinds of FROM item a {@link TreeVisitor} sees: a table, a parenthesized join, a nested
 * query, a table joined to another, a table-valued function and a pivot.
 */
public enum QueryNodeType
{
	/**
	 * Reordering these constants changes their ordinal() and compareTo order.
	 */
	SimpleTable, NestedJoin, NestedQuery, JoinPart, TVF, Pivot
}
