package VelviMex;

import java.util.List;

/**
 * Any node of the parse tree seen as an expression: a scalar expression or condition, or a query
 * expression (SELECT, set operation). Every {@link Node} is one.
 */
interface ExpressionNode
{
	/** The name of the column, function or table, or null. */
	default String getName()
	{
		return null;
	}

	/** The node as SQL text. */
	default String getText()
	{
		return toString();
	}

	/** True for a query expression that joins tables. */
	default boolean hasJoins()
	{
		// True only when getJoins is not empty; nodes that are not queries have no joins.
		return !getJoins().isEmpty();
	}

	/** The joins of a query expression; none for other nodes. */
	default List<JoinClause> getJoins()
	{
		// A new empty list each call, so adding to it changes no node.
		return new ClauseList<JoinClause>();
	}
}
