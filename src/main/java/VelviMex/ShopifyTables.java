package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables a SELECT reads in the engine: a temporary table (#name) is opened by the connection's
 * temporary tables, any other table is read from the shop page by page. Each page runs the read
 * operation (BulkQueryHandler, which builds the query with QueryBuilder, sends it and hands the rows
 * of the answer through its row chain); the paging values of the page tell the token handler where
 * the next page starts. The query of a table holds all its columns and, when the statement reads
 * that table alone, the statement's WHERE and ORDER BY, which the builder sends as far as the
 * table allows; the engine then evaluates the whole statement on the rows.
 */
class ShopifyTables implements SelectEvaluator.Tables, PaginationVisitor
{
	private final ConnectionSettings settings;
	private final SelectEvaluator.Tables temporary;
	private final JoinNode statement;
	private boolean morePages;
	private int tokensCached;

	public ShopifyTables(ConnectionSettings settings, SelectEvaluator.Tables temporary, JoinNode statement)
	{
		this.settings = settings;
		this.temporary = temporary;
		this.statement = statement;
	}

	@Override
	public ExecutionOptions open(QuerySpec spec) throws Exception
	{
		// A #name table never goes to the shop.
		if (spec.isTemporary())
			return temporary.open(spec);
		ColumnDefinition2[] columns = Names.getFieldCollector(settings, spec.getName()).getColumns();
		Condition where = null;
		ClauseList<OrderItem> orderBy = null;
		Expression limit = null;
		SelectBlock statement = reading(this.statement, spec);
		// WHERE, ORDER BY and LIMIT are sent only when the statement reads this table alone; under
		// a join they stay null and the whole table is read.
		if (statement != null && QueryUtils.isSingleSource(statement.getSource()))
		{
			// a term that tests a sub-query stays with the engine, which evaluates the sub-query
			List<Expression> terms = new ArrayList<Expression>();
			for (Expression term : Filter.conjuncts(statement.getCondition(), new ArrayList<Expression>()))
				if (Filter.subqueries(term).isEmpty())
					terms.add(term);
			where = Filter.and(terms);
			orderBy = sourceOrder(statement, columns);
			// the rows the rules ask of the source (LimitAwareInterceptor: offset + limit)
			limit = ((SelectBlock) statement.getParent().getTarget()).getLimitClause();
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		readTable(spec, columns, where, orderBy, limit, rows);
		return new RowSetCursor(columns, rows);
	}

	/**
	 * The statement's ORDER BY as the table's query takes it: an ordinal or alias that names a
	 * column sorts by that column; it ends before an item that is no column, which the engine sorts.
	 */
	private static ClauseList<OrderItem> sourceOrder(SelectBlock statement, ColumnDefinition2[] columns)
	{
		ClauseList<OrderItem> order = new ClauseList<OrderItem>();
		ClauseList<Expression2> list = statement.getSelectList();
		for (OrderItem item : statement.getOrderBy())
		{
			Expression e = item.getExpression();
			// Only a number within 1..select-list size is an ordinal, e.g. ORDER BY 2 sorts by the
			// second select item.
			if (e instanceof Literal && e.getConstant().getDataType() == DataType.NUMBER && e.toInt(0) >= 1 && e.toInt(0) <= list.size())
				e = list.get(e.toInt(0) - 1);
			else if (e instanceof ColumnRef)
				for (Expression2 column : list)
					if (e.getName().equalsIgnoreCase(column.getAlias()))
						e = column;
			// The list stops here rather than skipping the item, because sorting by the later keys
			// without this one would give a different order.
			if (!(e instanceof ColumnRef) || find(columns, e.getName()) < 0)
				break;
			order.add(new OrderItem(e, item.getDirection(), item.getNullsOrder(), item.getCollation()));
		}
		return order;
	}

	/** The SELECT of the statement, or of a side of its set (UNION), whose FROM the spec is; null for none. */
	private static SelectBlock reading(JoinNode query, QuerySpec spec)
	{
		// A spec matches by identity, not by name.
		if (!(query instanceof CompositeNode))
			return query.getSpec() == spec ? (SelectBlock) query : null;
		SelectBlock left = reading(((CompositeNode) query).getLeft(), spec);
		// The left side of a set is searched before the right.
		return left != null ? left : reading(((CompositeNode) query).getRight(), spec);
	}

	/** Reads the table directly, or through its parents when the planner joins it to them. */
	private void readTable(QuerySpec spec, ColumnDefinition2[] columns, Condition where, ClauseList<OrderItem> orderBy, Expression limit, List<Object[]> rows) throws Exception
	{
		// readThroughParents reads the parents through readTable, so a parent can itself go
		// through its own parents.
		JoinRule join = parentJoin(spec, columns, where, orderBy);
		if (join == null)
			read(spec, columns, where, orderBy, limit, rows);
		else
			readThroughParents(spec, columns, where, orderBy, join, rows);
	}

	/** The query of all the table's columns, with the WHERE and ORDER BY given (either may be null). */
	private static SelectNode select(QuerySpec spec, ColumnDefinition2[] columns, Condition where, ClauseList<OrderItem> orderBy)
	{
		SelectNode select = new SelectNode(null);
		ClauseList<Expression2> items = new ClauseList<Expression2>();
		for (ColumnDefinition2 column : columns)
			items.add(new ColumnRef(column.getName()));
		select.setColumns(items);
		select.setSource(spec);
		select.setWhere(where);
		select.setOrderBy(orderBy);
		return select;
	}

	/**
	 * The parent join ShopifyQueryPlanner plans for the table, when the read goes through it: the
	 * rule names parent tables, the table has the rule's key column and the WHERE does not fix that
	 * key (then the table is read by it directly).
	 */
	private JoinRule parentJoin(QuerySpec spec, ColumnDefinition2[] columns, Condition where, ClauseList<OrderItem> orderBy) throws Exception
	{
		ShopifyQueryPlanner planner = new ShopifyQueryPlanner(settings, null);
		for (JoinRule rule : planner.collectJoins(select(spec, columns, where, orderBy), JoinNode.of(spec)))
		{
			// A rule is skipped unless it has a target, names parent tables and has one key column
			// that this table has.
			if (rule.target == null || rule.targetTables.length == 0 || rule.columns.length != 1 || find(columns, rule.column) < 0)
				continue;
			// A WHERE that fixes the key with = or IN reads the table directly.
			if (!planner.hasFilterOn(spec.getName(), rule.column, Operator.EQUAL, Operator.IN))
				return rule;
		}
		return null;
	}

	/**
	 * Reads the parent rows of each parent table (with the rule's filter, when it is a condition;
	 * through the parent's own parents when it has them), then the table with its key column IN
	 * the parents' keys, 250 keys a request (the most nodes(ids:) takes; read asks for a list that
	 * pages one parent at a time); the columns the rule aliases to a parent column are filled from
	 * the row's parent.
	 */
	private void readThroughParents(QuerySpec spec, ColumnDefinition2[] columns, Condition where, ClauseList<OrderItem> orderBy, JoinRule join, List<Object[]> rows) throws Exception
	{
		for (String table : join.targetTables)
		{
			QuerySpec parentSpec = QuerySpec.forTable(table).build();
			ColumnDefinition2[] parentColumns = Names.getFieldCollector(settings, parentSpec.getName()).getColumns();
			List<Object[]> parents = new ArrayList<Object[]>();
			// Parents are read with no ORDER BY and no LIMIT; a rule filter that is no Condition
			// is dropped.
			readTable(parentSpec, parentColumns, join.filter instanceof Condition ? (Condition) join.filter : null, null, null, parents);
			int parentKey = find(parentColumns, join.parentColumns[0]);
			int key = find(columns, join.column);
			// Keys are compared as strings. A parent with a null key is left out, and a duplicate
			// key keeps the last parent row in the place of its first.
			java.util.Map<String, Object[]> byKey = new java.util.LinkedHashMap<String, Object[]>();
			for (Object[] parent : parents)
				if (parent[parentKey] != null)
					byKey.put(parent[parentKey].toString(), parent);
			List<String> keys = new ArrayList<String>(byKey.keySet());
			// 250 keys a request, e.g. 600 keys make requests of 250, 250 and 100.
			for (int from = 0; from < keys.size(); from += 250)
			{
				List<String> slice = keys.subList(from, Math.min(keys.size(), from + 250));
				Expression[] values = new Expression[slice.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = new Literal(new Constant(DataType.STRING, slice.get(i)));
				// an IN comparison as the parser makes it, which the filter compiler sends
				Condition byParent = new Criterion(new ColumnRef(join.column), Operator.IN, new ArrayValue(values));
				List<Object[]> children = new ArrayList<Object[]>();
				// The statement's WHERE is AND-ed with the parents' IN. The LIMIT is not passed,
				// because the rows come from several requests.
				read(spec, columns, where == null ? byParent : new AndFilter(where, FilterOperator.And, byParent), orderBy, null, children);
				for (Object[] child : children)
				{
					Object[] parent = child[key] == null ? null : byKey.get(child[key].toString());
					for (java.util.Map.Entry<String, String> alias : join.getAliases().entrySet())
					{
						int to = find(columns, alias.getKey());
						int at = find(parentColumns, alias.getValue());
						// Only a column still null takes the parent's value; a value the child
						// already has is kept.
						if (parent != null && to >= 0 && at >= 0 && child[to] == null)
							child[to] = parent[at];
					}
					rows.add(child);
				}
			}
		}
	}

	/** The position of the named column, or -1. */
	private static int find(ColumnDefinition2[] columns, String name)
	{
		for (int i = 0; i < columns.length; i++)
			if (columns[i].getName().equalsIgnoreCase(name) || StringUtils.normalize(columns[i].getName()).equals(name))
				return i;
		return -1;
	}

	/**
	 * Reads the table's rows page by page into rows. The paging keeps one cursor a level, so a
	 * list that pages under several parents (an IN on its nodes(ids:) key) is read for one parent
	 * at a time.
	 */
	private void read(QuerySpec spec, ColumnDefinition2[] columns, Condition where, ClauseList<OrderItem> orderBy, Expression limit, List<Object[]> rows) throws Exception
	{
		Criterion parents = pagedParents(spec, columns, where);
		if (parents != null)
		{
			java.util.Set<String> seen = new java.util.HashSet<String>();
			for (Expression parent : ((ExpressionList) parents.getValue()).getItems())
				if (seen.add(String.valueOf(parent)) && (limit == null || (orderBy != null && orderBy.size() > 0) || rows.size() < limit.toInt(-1)))
					read(spec, columns, (Condition) replace(where, parents, new Criterion(parents.getLeft(), Operator.IN, new ArrayValue(new Expression[] { parent }))), orderBy, limit, rows);
			return;
		}
		SelectNode select = select(spec, columns, where, orderBy);
		select.setLimit(limit);
		OperationContext context = new ExecutionContextFactory().create();
		PageProvider pages = new PageProvider();
		context.set("pageprovider", pages);
		context.set("connection", settings);
		context.set("query", new Query(select));
		// CostRule reads the cost figures that this context keeps.
		context.set("RowLimitRule", new CostRule(context));
		do
		{
			// Every page starts with empty paging values.
			context.put("paging", new JsonRecord());
			readPage(context);
			for (ValueMap row : context.getResults())
				rows.add(PostFilterProcessor.toRow(columns, row));
			// Clearing stops the next page from adding these rows again.
			context.getResults().clear();
			// the token handler finds the deepest level with a next page and caches its token
			OperationContext paging = new ExecutionContextFactory().create();
			paging.getResults().add(PageSizeProcessor.getPaging(context));
			// depth is the highest N of the nextPageToken_N keys, e.g. nextPageToken_1 and
			// nextPageToken_3 give 3; with no such key it is 1.
			int depth = 1;
			for (String key : PageSizeProcessor.getPaging(context).getKeys())
				if (key.startsWith("nextPageToken_"))
					depth = Math.max(depth, StringUtils.toInt(key.substring("nextPageToken_".length()), 1));
			PaginationTokenHandler tokens = new PaginationTokenHandler(this, depth);
			PageContext page = new PageContext(context);
			// Taken before the handler runs: applyState sets morePages when the trace grows past
			// this count.
			tokensCached = page.getTrace().size();
			tokens.captureState(paging);
			tokens.applyState(page);
			// a bulk read gives its rows a page at a time from the iterator it keeps
			morePages |= !StringUtils.isNullOrEmpty(pages.getNextPageToken());
			pages.setNextPageToken(null);
		}
		// a read with a LIMIT (the rows the statement needs, when the source takes it whole) stops once it has them
		while (morePages && (limit == null || rows.size() < limit.toInt(-1)));
	}

	/** The IN of several parents on the nodes(ids:) key in the AND-ed condition, when the table's list pages (a bulk read does not page); else null. */
	private Criterion pagedParents(QuerySpec spec, ColumnDefinition2[] columns, Expression where) throws Exception
	{
		// Only AND-ed parts are searched; an IN under an OR is not found.
		if (where instanceof AndFilter && ((AndFilter) where).getOperator() == FilterOperator.And)
		{
			Criterion left = pagedParents(spec, columns, ((AndFilter) where).getLeft());
			return left != null ? left : pagedParents(spec, columns, ((AndFilter) where).getRight());
		}
		// An IN needs at least 2 items; with fewer there is nothing to split.
		if (!(where instanceof Criterion) || ((Criterion) where).getOperator() != Operator.IN || !(((Criterion) where).getValue() instanceof ExpressionList)
			|| ((ExpressionList) ((Criterion) where).getValue()).getItems().length < 2)
			return null;
		int key = find(columns, ((Criterion) where).getColumnName());
		// The column must take IN as nodes(ids:), the bulk API must be off, and the table must
		// declare pagination objects.
		return key >= 0 && "ids".equals(FilterCompiler.matchFilter(columns[key], Operator.IN)) && !settings.getBoolean("UseBulkApi", false)
			&& !StringUtils.isNullOrEmpty(Names.getTableInfo(settings, null, null, spec.getName(), true, true).getProperty("other:paginationObjects")) ? (Criterion) where : null;
	}

	/** The condition with the comparison from replaced by to (in its AND-ed parts). */
	private static Expression replace(Expression where, Expression from, Expression to)
	{
		// from is matched by identity; only parts joined by AND are replaced.
		if (where == from)
			return to;
		if (where instanceof AndFilter && ((AndFilter) where).getOperator() == FilterOperator.And)
			return new AndFilter(replace(((AndFilter) where).getLeft(), from, to), FilterOperator.And, replace(((AndFilter) where).getRight(), from, to));
		return where;
	}

	/** Reads one page; a throttled request is sent again after the wait the error carries, an error the read marks for one retry is retried once. */
	private void readPage(OperationContext context) throws Exception
	{
		// The whole read of a page, waits included, must end within Timeout seconds (60 when
		// unset).
		long deadline = System.currentTimeMillis() + 1000L * settings.getInt("Timeout", 60);
		boolean retried = false;
		while (true)
		{
			try
			{
				context.runHandler(new BulkQueryHandler(), context.getInputs());
				return;
			}
			catch (RetryableException e)
			{
				// A retryable error is retried once, and only when it carries a retry count of at
				// least 1.
				if (retried || e.getRetryCount() < 1)
					throw e;
				retried = true;
			}
			catch (ServiceException e)
			{
				// A wait that would end past the deadline is not taken, e.g. Timeout 60 leaves no
				// room for a 5-second wait 57 seconds in.
				if (e.getRetryAfter() <= 0 || System.currentTimeMillis() + 1000L * e.getRetryAfter() > deadline)
					throw e;
				Thread.sleep(1000L * e.getRetryAfter());
				// the wait gave the bucket back the points the request was missing
				context.set("extensions.cost.requestedquerycost", null);
			}
			// Rows of a failed attempt are dropped before the request is sent again.
			context.getResults().clear();
		}
	}

	/**
	 * The throttle rule of a read, from the cost figures of the last answer (extensions.cost, which
	 * the reader keeps in the context): the shop's bucket holds currentlyAvailable points and gets
	 * restoreRate back a second, and a request like the last one costs requestedQueryCost.
	 */
	static class CostRule implements RowLimitRule
	{
		private final ExecutionContext context;

		CostRule(ExecutionContext context)
		{
			this.context = context;
		}

		/** Seconds until the bucket holds the points the request costs (at least 1). */
		@Override
		public int getRetryWait(ConnectionSettings connection)
		{
			// E.g. cost 100, 40 available, restore rate 50: 60 / 50 = 1.2 gives 2 seconds. With no
			// figures the missing points are negative, which gives 1.
			return (int) Math.max(1, Math.ceil(missingPoints() / restoreRate()));
		}

		/** Milliseconds to wait before the next request: none while the bucket holds what the last request cost. */
		@Override
		public int getPageSize(ConnectionSettings connection)
		{
			// Same example gives 1200 ms. When the bucket holds enough the result is 0 or
			// negative, e.g. cost 10, 100 available, rate 50 gives -1800.
			return (int) Math.ceil(1000 * missingPoints() / restoreRate());
		}

		private double missingPoints()
		{
			// With no figures, a cost of 0 minus an unbounded supply is never positive.
			return figure("requestedquerycost", 0) - figure("throttlestatus.currentlyavailable", Double.MAX_VALUE);
		}

		private double restoreRate()
		{
			double rate = figure("throttlestatus.restorerate", 0);
			// An absent or non-positive rate falls back to the default, which also keeps the
			// divisions off zero.
			return rate > 0 ? rate : ThrottleSettings.RESTORE_RATE;
		}

		private double figure(String name, double missing)
		{
			Object value = context.get("extensions.cost." + name);
			try
			{
				// A figure that does not parse counts as absent.
				return value == null ? missing : Double.parseDouble(value.toString());
			}
			catch (NumberFormatException e)
			{
				return missing;
			}
		}
	}

	/** A next page is due when the token handler has cached a token for it. */
	@Override
	public void applyState(PageContext pageContext) throws BaseException
	{
		// A grown trace means a token was cached for a next page.
		morePages = pageContext.getTrace().size() > tokensCached;
	}

	/** The token handler reads the paging values itself; the page loop takes nothing more from the page. */
	@Override
	public void captureState(ExecutionContext executionContext) throws BaseException
	{
		// Resets the flag before applyState decides it.
		morePages = false;
	}
}
