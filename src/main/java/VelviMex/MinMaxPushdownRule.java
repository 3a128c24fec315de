package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimum or maximum aggregate transformed when possible to a sort
 */
public final class MinMaxPushdownRule extends JoinCriteriaRule
{
	/**
	 * Stays null if the connection cannot create one, and needsRewrite then returns false.
	 */
	private PushdownHelper pushdownHelper = null;

	public MinMaxPushdownRule(JoinPolicy type, Connection2 connection,
			ApiClient client, List<Exception> errors)
	{
		super(type, client, errors);
		// A failure here only disables this rule.
		try
		{
			pushdownHelper = connection.createPushdownHelper();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Converts MAX(column) into "ORDER BY column DESC LIMIT 1" and
	 * MIN(column) into "ORDER BY column LIMIT 1" when the pushdown
	 * helper completes the rewritten query.
	 */
	@Override
	public void rewrite(QueryBlock root, ResultSink options)
	{
		try
		{
			if (!(root instanceof SelectBlock)) return;

			if (hasComplexClauses((SelectBlock) root))
				return;

			// Works on a clone so the original query changes only after the helper completes.
			SelectBlock cloneRoot = (SelectBlock) root.clone();

			List<FunctionCall> calls = findMinMaxCalls(
					cloneRoot.getFrom(), cloneRoot.getSelectList());
			// Null means some select item does not qualify; empty means no matching call.
			if (calls == null || calls.isEmpty())
				return;

			rewriteColumns(cloneRoot, calls);

			DmlStatement retryRoot = new DmlStatement(cloneRoot);
			ExecutionRequest request = new ExecutionRequest(retryRoot, 1);
			ExecutionResult retryOptions = pushdownHelper.execute(
					request);

			// Any status but Complete leaves the original query untouched.
			if (retryOptions.getStatus() != ExecutionStatus.Complete)
				return;

			// Apply the rewritten clauses to the original query
			root.setSelectList(cloneRoot.getSelectList());

			((SelectBlock) root).setOrderBy(cloneRoot.getOrderBy());
			((SelectBlock) root).setLimit(cloneRoot.getLimit());
		}
		catch (Exception e)
		{
			// Errors are collected rather than thrown.
			errors.add(e);
		}
	}

	@Override
	protected boolean needsRewrite(QueryBlock root)
	{
		// Only the MIN and MAX transformations with a pushdown helper apply
		if ((policy != JoinPolicy.TransformMinFunction &&
				policy != JoinPolicy.TransformMaxFunction) ||
				pushdownHelper == null)
			return false;

		return appliesTo(root);
	}

	private void rewriteColumns(SelectBlock root, List<FunctionCall> calls)
	{
		ClauseList<OrderItem> sortItems = new ClauseList<OrderItem>();
		for (FunctionCall e : calls)
		{
			Expression2 arg = e.getArguments().get(0);
			ColumnRef column = (ColumnRef) arg;
			// Every call gets the same direction, chosen by the policy: descending for MAX,
			// ascending for MIN.
			SortDirection sort = policy == JoinPolicy.TransformMaxFunction ?
				SortDirection.Desc : SortDirection.Asc;
			sortItems.add(new OrderItem(column, sort, false, false));
			int index = root.getSelectList().indexOf(e);
			if (index != -1)
			{
				// Replace the call in the select list with its column
				if (e.hasAlias())
					column = new ColumnRef(column.getSource(),
						column.getName(), e.getAlias(), column.getType(),
						true, column.getArguments());

				root.getSelectList().set(index, column);
			}
		}
		root.setOrderBy(sortItems);
		// LIMIT 1 keeps only the first sorted row, which holds the minimum or maximum.
		root.setLimit(new Literal(new Constant(DataType.NUMBER, "1")));
	}

	/**
	  * Returns true if the query has clauses that prevent the rewrite
	  */
	private static boolean hasComplexClauses(SelectBlock root)
	{
		ClauseList<Expression2> groupBy = root.getGroupBy();
		// Grouping, existing ordering or paging, DISTINCT, several tables, more than one join or
		// windows all make the first sorted row differ from the aggregate, so the rewrite is
		// skipped.
		if ((groupBy != null && !groupBy.isEmpty()) ||
				(root.getHaving() != null && !root.getHaving().isEmpty()) ||
				root.getOffset() != null ||
				(root.getOrderBy() != null && !root.getOrderBy().isEmpty()) ||
				root.getLimit() != null ||
				root.getFetch() != null ||
				root.isDistinct() ||
				!QueryUtils.isSingleTable(root.getFrom()) ||
				(root.getJoins() != null && root.getJoins().size() > 1) ||
				(root.getWindows() != null && root.getWindows().size() > 0))
			return true;
		return false;
	}

	// Collects the MIN or MAX calls over a column; returns null if any
	// element of the select list does not qualify
	private List<FunctionCall> findMinMaxCalls(
			QuerySpec volume, ClauseList<Expression2> rawSelect)
	{
		List<FunctionCall> list = new ArrayList<FunctionCall>();

		// Items that are not function calls must be ClauseElement instances; any other item stops
		// the rewrite.
		for (Object element : rawSelect)
		{
			if (element instanceof FunctionCall)
			{
				FunctionCall call = (FunctionCall) element;
				ClauseList<Expression2> arguments = call.getArguments();
				String name = policy == JoinPolicy.TransformMaxFunction ? "MAX" : "MIN";
				if (name.equalsIgnoreCase(call.getName()) &&
						!arguments.isEmpty() &&
						arguments.get(0) instanceof ColumnRef &&
						call.getWindow() == null)
				{
					ColumnRef column = (ColumnRef) arguments.get(0);
					QuerySpec volumeToScan = column.getSource();
					// Unqualified columns are looked up in the query's own source.
					if (volumeToScan == null)
						volumeToScan = volume;
					// Only columns reported as not indexed are rewritten; any other call stops the
					// rewrite.
					if (!isIndexed(volumeToScan, column.getName()))
					{
						list.add(call);
						continue;
					}
				}
				return null;
			}
			if (!(element instanceof ClauseElement))
				return null;
		}
		return list;
	}

	private boolean isIndexed(QuerySpec volume, String column)
	{
		try
		{
			ColumnDefinition2[] fields = apiClient.fetchFieldArrays(
					volume.getCatalog(), volume.getSchema(),
					volume.getTable());
			// Missing metadata, an unknown column or a lookup error all count as indexed, which
			// stops the rewrite.
			if (fields == null || fields.length <= 0)
				return true;

			for (int i = 0; i < fields.length; i++)
			{
				ColumnDefinition2 field = fields[i];
				if (StringUtils.equalsIgnoreCase(column, field.getName()))
					return field.isIndexed();
			}
		}
		catch (Exception e)
		{
			return true;
		}
		return true;
	}

}
