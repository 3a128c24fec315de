package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The analysis of one query block for the select rewriters: its clauses by kind. The engine's own
 * tables (temporary and system tables) take no clause of a query, so the analysis lists the
 * select items that no table supplies ({@link ClauseKind#NoTableSelectListItem}): items without a
 * column, a star, an aggregate or a nested query; and the LIMIT when the source does not take the
 * whole block.
 */
public class QueryAnalyzer
{
	/** How a node stands to a condition tree. */
	enum NodeRelation
	{
		/** The node is the condition itself. */
		Same,
		/** The node is an operand somewhere inside the condition. */
		Nested,
		/** The node is not part of the condition. */
		None
	}

	private final QueryBlock node;
	private final ApiClient context;
	private final List<Exception> errors;
	private final Hashtable<ClauseKind, List<Object>> clauses = new Hashtable<ClauseKind, List<Object>>();

	public QueryAnalyzer(QueryBlock node, ApiClient context, List<Exception> errors)
	{
		this(node, context, errors, null);
	}

	/**
	 * The analysis with the block's LIMIT ({@link ClauseKind#Limit}) listed when the source does not
	 * take the block whole: always without a connection or over the engine's own tables, else when
	 * the connection's pushdown analysis leaves part of it to the engine (see {@link PushdownHelper}).
	 */
	public QueryAnalyzer(QueryBlock node, ApiClient context, List<Exception> errors, Connection2 connection)
	{
		this.node = node;
		this.context = context;
		this.errors = errors;
		// Only a SELECT has select items to check. For other blocks
		// getItems(NoTableSelectListItem) gives null.
		if (node instanceof SelectBlock)
		{
			List<Object> items = new ArrayList<Object>();
			for (Expression2 item : node.getSelectList())
			{
				if (!usesTable(item))
					items.add(item);
			}
			// An empty list is never stored, so a kind with no items reads as null and not as an
			// empty list.
			if (!items.isEmpty())
				clauses.put(ClauseKind.NoTableSelectListItem, items);
		}
		// The LIMIT is listed only when the engine must apply it itself. A block that is not a
		// JoinNode has no LIMIT to list.
		if (node instanceof JoinNode && ((JoinNode) node).getLimitClause() != null && !isPushedWhole(node, connection))
		{
			List<Object> items = new ArrayList<Object>();
			items.add(((JoinNode) node).getLimitClause());
			clauses.put(ClauseKind.Limit, items);
		}
	}

	/**
	 * True when the connection's pushdown analysis gives the source the whole block, and each row
	 * of the source gives one row of the block (no DISTINCT, GROUP BY, HAVING or aggregate), so that
	 * the LIMIT counts the source's rows.
	 */
	private static boolean isPushedWhole(QueryBlock node, Connection2 connection)
	{
		// Without a connection nothing is pushed, so the LIMIT always stays with the engine.
		if (connection == null)
			return false;
		if (node instanceof SelectBlock)
		{
			SelectBlock select = (SelectBlock) node;
			// Aggregates in ORDER BY count as well as those in the select list. Any aggregate
			// means the block merges source rows.
			List<FunctionCall> aggregates = new ArrayList<FunctionCall>();
			for (Expression2 item : select.getSelectList())
				SelectEvaluator.collectAggregates(item, aggregates);
			for (OrderItem item : select.getOrderBy())
				SelectEvaluator.collectAggregates(item.getExpression(), aggregates);
			// Each of these merges source rows. A LIMIT counted on the source would then cut rows
			// before they are merged and change the result.
			if (select.isDistinct() || !select.getGroupBy().isEmpty() || select.getHaving() != null || !aggregates.isEmpty())
				return false;
		}
		try
		{
			// Integer.MAX_VALUE asks for every row, so no row count limits the analysis. Only a
			// Complete status means the source takes the whole block.
			return connection.createPushdownHelper().execute(new ExecutionRequest(new DmlStatement(node), Integer.MAX_VALUE)).getStatus() == ExecutionStatus.Complete;
		}
		catch (Exception e)
		{
			// no analysis for the connection (as MinMaxPushdownRule): the engine keeps the LIMIT
			return false;
		}
	}

	/** True when the expression reads the rows of a table: a column, a star, an aggregate or a nested query. */
	static boolean usesTable(Expression e)
	{
		if (e == null)
			return false;
		// These read rows directly, so there is no need to look deeper.
		if (e instanceof ColumnRef || e instanceof StarItem || e instanceof SubqueryExpression || e instanceof ExistsCondition
			|| SelectEvaluator.isAggregate(e))
			return true;
		// A function reads a table only through its arguments. A call with no arguments gives
		// false.
		if (e instanceof FunctionCall)
		{
			for (Expression2 arg : ((FunctionCall) e).getArguments())
			{
				if (usesTable(arg))
					return true;
			}
			return false;
		}
		if (e instanceof BinaryExpression)
			return usesTable(((BinaryExpression) e).getLeft()) || usesTable(((BinaryExpression) e).getRight());
		if (e instanceof AndFilter)
			return usesTable(((AndFilter) e).getLeft()) || usesTable(((AndFilter) e).getRight());
		if (e instanceof ArgumentKey)
			return usesTable(((ArgumentKey) e).getLeft()) || usesTable(((ArgumentKey) e).getRight());
		if (e instanceof NotPredicate)
			return usesTable(((NotPredicate) e).getOperand());
		if (e instanceof ExpressionList)
		{
			for (Expression item : ((ExpressionList) e).getItems())
			{
				if (usesTable(item))
					return true;
			}
		}
		// Literals and every kind of expression not handled above count as not reading a table.
		return false;
	}

	/** The analyzed block. */
	public QueryBlock getNode()
	{
		return node;
	}

	/** The analyzed block as a query expression (a SELECT or a set operation). */
	public JoinNode getSelect()
	{
		// The cast throws ClassCastException when the block is not a JoinNode.
		return (JoinNode) node;
	}

	/** The metadata of the tables. */
	public ApiClient getContext()
	{
		return context;
	}

	public List<Exception> getErrors()
	{
		return errors;
	}

	/** The items of a clause kind, or null when the block has none. */
	public List<Object> getItems(ClauseKind kind)
	{
		return clauses.get(kind);
	}

	public List<?> getClauses(ClauseKind kind)
	{
		return getItems(kind);
	}

	/** The clause of a kind (its first item), or null. */
	public Object getClause(ClauseKind kind)
	{
		List<Object> items = clauses.get(kind);
		// An empty list counts as no clause.
		return items == null || items.isEmpty() ? null : items.get(0);
	}

	/** How the node stands to the condition: the condition itself, an operand inside it, or neither. */
	static NodeRelation classify(Condition condition, Object node)
	{
		if (condition == null || node == null)
			return NodeRelation.None;
		// This tests identity, not equals: an equal but distinct node does not count as the
		// condition.
		if (condition == node)
			return NodeRelation.Same;
		return contains(condition, node) ? NodeRelation.Nested : NodeRelation.None;
	}

	/**
	 * Only AND nodes, NOT operands and ArgumentKey operands are searched. A node inside a function
	 * call or a list does not count as nested.
	 */
	private static boolean contains(Expression e, Object node)
	{
		if (e == node)
			return true;
		if (e instanceof AndFilter)
			return contains(((AndFilter) e).getLeft(), node) || contains(((AndFilter) e).getRight(), node);
		if (e instanceof NotPredicate)
			return contains(((NotPredicate) e).getOperand(), node);
		if (e instanceof ArgumentKey)
			return contains(((ArgumentKey) e).getLeft(), node) || contains(((ArgumentKey) e).getRight(), node);
		return false;
	}
}
