package VelviMex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Evaluates a SELECT in the engine over the rows of its tables: joins, WHERE, GROUP BY with the
 * aggregates (COUNT, COUNT DISTINCT, SUM, MIN, MAX, AVG, MEDIAN, STDEVP, VARP: StddevVarianceAliasRewriter
 * makes these two of STDDEV/STDDEV_POP and VARIANCE/VAR_POP), HAVING, the select list, DISTINCT,
 * ORDER BY, OFFSET and LIMIT. Expressions are compiled by
 * {@link ValueConverters#DEFAULT} and run in a {@link SessionEvaluator}.
 */
class SelectEvaluator
{
	/** Opens the rows of a table of the FROM clause. */
	interface Tables
	{
		ExecutionOptions open(QuerySpec spec) throws Exception;
	}

	/**
	 * isAggregate treats any call of these names, in any case, as an aggregate.
	 */
	private static final String[] AGGREGATES = { "COUNT", "COUNT_DISTINCT", "SUM", "MIN", "MAX", "AVG", "STDEVP", "VARP", "MEDIAN" };

	private final Connection2 connection;
	private final Tables tables;

	public SelectEvaluator(Connection2 connection, Tables tables)
	{
		this.connection = connection;
		this.tables = tables;
	}

	/**
	 * A query expression: a SELECT, or a set whose sides are evaluated each as a query; UNION gives
	 * the rows of both without repeats, UNION ALL with them, in the columns of the left side, and
	 * the set's ORDER BY, OFFSET and LIMIT apply to them as to a SELECT * of them.
	 */
	public ExecutionOptions execute(JoinNode query) throws Exception
	{
		if (!(query instanceof CompositeNode))
			return execute((SelectBlock) query);
		CompositeNode set = (CompositeNode) query;
		// INTERSECT and EXCEPT are rejected here; only UNION and UNION ALL are handled.
		if (!set.getOperator().startsWith("UNION"))
			throw ErrorMapper.createException(ErrorCategory.SQL, "The set operation {0} is not supported.", new Object[] { set.getOperator() });
		SelectBlock all = new SelectBlock(null);
		final List<Object[]> rows = new ArrayList<Object[]>();
		// The result takes the left side's columns; the right side's rows are appended to the same
		// list.
		final ColumnDefinition2[] columns = load(all, QuerySpec.createQuery(set.getLeft()).build(), rows);
		load(all, QuerySpec.createQuery(set.getRight()).build(), rows);
		all.setSpec(QuerySpec.forTable("union").build());
		all.getSelectList().add(new StarItem());
		// Only the exact text UNION removes repeats; UNION ALL keeps them.
		all.setDistinct(set.getOperator().equals("UNION"));
		all.setOrderBy(set.getOrderBy());
		all.setLimit(set.getLimitClause());
		all.setOffset(set.getOffsetClause());
		// The new evaluator's table source ignores the spec and always gives the loaded rows.
		return new SelectEvaluator(connection, spec -> new RowSetCursor(columns, rows)).execute(all);
	}

	public ExecutionOptions execute(SelectBlock select) throws Exception
	{
		SessionEvaluator session = new SessionEvaluator(connection, 0, null);
		// the sub-queries used as values are evaluated by this engine, their rows kept on the block
		session.setAttribute("engine", this);
		// subquery reads the block from here to reach its result cache.
		session.setAttribute("block", select);
		List<Object[]> rows = new ArrayList<Object[]>();
		ColumnDefinition2[] columns = new ColumnDefinition2[0];
		if (select.getSpec() != null)
		{
			columns = load(select, select.getSpec(), rows);
			for (JoinClause join : select.getJoins())
			{
				List<Object[]> right = new ArrayList<Object[]>();
				ColumnDefinition2[] rightColumns = load(select, join.getSpec(), right);
				columns = concat(columns, rightColumns);
				// Joins are applied left to right; each one widens the row by the right table's
				// columns.
				rows = join(session, columns, rows, right, rightColumns.length, join);
			}
		}
		else
			rows.add(new Object[0]);
		session.setColumns(columns);
		rows = filter(session, columns, rows, select.getCondition());

		// HAVING without GROUP BY still groups, into a single group.
		boolean grouped = !select.getGroupBy().isEmpty() || select.getHaving() != null;
		ArrayList<FunctionCall> aggregates = new ArrayList<FunctionCall>();
		for (Expression2 item : select.getSelectList())
			collectAggregates(item, aggregates);
		for (OrderItem item : select.getOrderBy())
			collectAggregates(item.getExpression(), aggregates);
		// Aggregates are gathered from the select list, ORDER BY and HAVING, one per distinct
		// text.
		collectAggregates(select.getHaving(), aggregates);
		AggregateReplacer replacer = new AggregateReplacer();
		// An aggregate without GROUP BY makes one group even over no rows, so COUNT gives 0 there.
		if (grouped || !aggregates.isEmpty())
		{
			columns = group(session, columns, rows, select.getGroupBy(), aggregates);
			session.setColumns(columns);
			// HAVING runs after grouping, with its aggregates turned into references to the
			// computed columns.
			rows = filter(session, columns, rows, (Condition) replacer.replace(select.getHaving()));
		}

		// the select list and the ORDER BY keys, on the same input row
		ArrayList<ColumnDefinition2> outColumns = new ArrayList<ColumnDefinition2>();
		ArrayList<QueryExecutor> outExecutors = new ArrayList<QueryExecutor>();
		for (Expression2 item : select.getSelectList())
		{
			if (item instanceof StarItem)
			{
				QuerySpec table = ((StarItem) item).getTable();
				for (ColumnDefinition2 c : columns)
				{
					// A qualified star matches columns by the table's reference name, ignoring
					// case.
					if (table == null || table.getReferenceName().equalsIgnoreCase(c.getTableName()))
					{
						outColumns.add(output(c.getName(), c.getSqlType(), c.getPrecision(), c.getScale(), outColumns.size()));
						outExecutors.add(new ColumnArgument(new ColumnRef(QuerySpec.forTable(c.getTableName()).build(), c.getName())));
					}
				}
				continue;
			}
			QueryExecutor executor = ValueConverters.DEFAULT.convert(replacer.replace(item));
			ResultHandle type = executor.prepare(session);
			// a condition in the select list gives true, false or null
			if (item instanceof Condition && type.sqlType == -99)
				type = new ResultHandle(16, 0, 0, 0);
			// The name is the alias, else the column name, else the item's SQL text.
			String name = item.getAlias() != null ? item.getAlias() : item instanceof ColumnRef ? item.getName() : item.toString();
			// Hidden items are dropped after prepare, so outColumns and outExecutors stay aligned.
			if (!executor.isVisible())
				continue;
			outColumns.add(output(name, type.sqlType, type.precision, type.scale, outColumns.size()));
			outExecutors.add(executor);
		}
		ColumnDefinition2[] out = outColumns.toArray(new ColumnDefinition2[outColumns.size()]);
		ArrayList<QueryExecutor> keyExecutors = new ArrayList<QueryExecutor>();
		int[] keyColumns = new int[select.getOrderBy().size()];
		for (int i = 0; i < keyColumns.length; i++)
		{
			Expression e = select.getOrderBy().get(i).getExpression();
			// An ORDER BY key that names an output column reuses its value; any other key is
			// evaluated over the input row.
			keyColumns[i] = outputIndex(e, out);
			keyExecutors.add(keyColumns[i] >= 0 ? null : ValueConverters.DEFAULT.convert(replacer.replace(e)));
		}
		List<Object[]> result = new ArrayList<Object[]>();
		List<Object[]> keys = new ArrayList<Object[]>();
		RowSetCursor in = new RowSetCursor(columns, rows);
		HashSet<List<Object>> seen = new HashSet<List<Object>>();
		for (int r = 0; r < rows.size(); r++)
		{
			in.next();
			session.setRowNumber(r + 1);
			Object[] row = new Object[out.length];
			for (int c = 0; c < row.length; c++)
				row[c] = outExecutors.get(c).execute(session, in);
			// DISTINCT compares whole output rows by value and keeps the first of equal rows; a
			// dropped row gets no sort key.
			if (select.isDistinct() && !seen.add(Arrays.asList(row)))
				continue;
			Object[] key = new Object[keyColumns.length];
			for (int k = 0; k < key.length; k++)
				key[k] = keyColumns[k] >= 0 ? row[keyColumns[k]] : keyExecutors.get(k).execute(session, in);
			result.add(row);
			keys.add(key);
		}
		Integer offset = select.getOffset();
		Integer limit = select.getLimit();
		// OFFSET is applied after sorting, so the sort keeps from + limit rows. OFFSET 10 LIMIT 5
		// keeps 15.
		int from = offset == null ? 0 : offset.intValue();
		// ORDER BY through an external sort that keeps only the rows up to the limit
		if (keyColumns.length > 0)
			result = SortContext.sort(connection, result, keys, select.getOrderBy(), limit == null ? -1 : from + limit.intValue());
		// An OFFSET past the end gives no rows: 3 rows with OFFSET 5 give subList(3, 3). Without
		// ORDER BY the rows keep input order.
		RowSetRowCursor cursor = new RowSetRowCursor(out, new ArrayList<Object[]>(result.subList(Math.min(result.size(), from), result.size())));
		// The limit counts from the first row after the offset.
		return limit == null ? cursor : new RowLimitCursor(cursor, limit.intValue());
	}

	/**
	 * The rows of a FROM table; its columns carry the table's reference name. The rows of a nested
	 * query are kept in the block's result cache, so the same nested query again in the block is
	 * read from there.
	 */
	private ColumnDefinition2[] load(QueryBlock block, QuerySpec spec, List<Object[]> rows) throws Exception
	{
		ExecutionOptions cursor;
		// A nested query is identified by its SQL text.
		String nested = spec.isSubquery() ? spec.getSubQuery().toString() : null;
		// positional parameters (?) look alike in the text whatever their values, and a PIVOT gives other rows: such a query is not kept
		boolean keep = nested != null && nested.indexOf('?') < 0 && spec.getPivot() == null;
		RowSetCursor cached = keep ? block.getResultCache().get(nested) : null;
		// PIVOT is checked first, so a pivot is never read from the cache.
		if (spec.getPivot() != null)
			cursor = pivot(spec);
		else if (cached != null)
			cursor = new RowSetCursor(cached.getColumns(), cached.getRows());
		else if (nested != null)
			cursor = execute(spec.getSubQuery());
		else
			cursor = tables.open(spec);
		try
		{
			ColumnDefinition2[] source = cursor.getColumns();
			ColumnDefinition2[] columns = new ColumnDefinition2[source.length];
			for (int i = 0; i < source.length; i++)
			{
				columns[i] = output(source[i].getName(), source[i].getSqlType(), source[i].getPrecision(), source[i].getScale(), i);
				// Columns take the FROM reference name, so qualified references and qualified
				// stars match the alias.
				columns[i].tableName = spec.getReferenceName();
			}
			while (cursor.next())
			{
				Object[] row = new Object[columns.length];
				for (int i = 0; i < row.length; i++)
					row[i] = cursor.getValue(i);
				// Rows are appended to the caller's list, not put in place of it; the UNION path
				// relies on this.
				rows.add(row);
			}
			if (keep && cached == null)
				block.getResultCache().put(nested, new RowSetCursor(source, new ArrayList<Object[]>(rows)));
			return columns;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * The rows of source PIVOT (...): the source rows grouped by the columns that are neither the
	 * aggregate's nor the pivoted one, and by the pivoted column, with the aggregate of each group;
	 * {@link PivotRowSet} turns them into one row a key.
	 */
	private ExecutionOptions pivot(QuerySpec spec) throws Exception
	{
		SelectBlock all = (SelectBlock) spec.getSubQuery();
		final FunctionCall aggregate = (FunctionCall) spec.getPivotInput().get(0);
		ColumnRef pivoted = (ColumnRef) spec.getPivotInput().get(1);
		HashSet<String> input = new HashSet<String>();
		// Names are compared upper-cased, so case does not matter.
		input.add(pivoted.getName().toUpperCase());
		for (Expression2 argument : aggregate.getArguments())
			if (argument instanceof ColumnRef)
				input.add(argument.getName().toUpperCase());
		ExecutionOptions source = execute(all);
		ColumnDefinition2[] sourceColumns = source.getColumns();
		// The source is run only to learn its columns.
		source.close();
		SelectBlock grouped = new SelectBlock(null);
		// The grouped query reads the source again as a subquery under the pivot's reference name.
		grouped.setSpec(QuerySpec.createQuery(all).withAlias(spec.getReferenceName()).build());
		for (ColumnDefinition2 column : sourceColumns)
		{
			if (!input.contains(column.getName().toUpperCase()))
			{
				grouped.getSelectList().add(new ColumnReference((String) null, column.getName()));
				grouped.getGroupBy().add(new ColumnReference((String) null, column.getName()));
			}
		}
		// The pivoted column and the aggregate come last, which getColumnIndex and isInput rely
		// on. For columns (region, month, SUM), the aggregate is 2 and the inputs are 1 and 2.
		grouped.getSelectList().add(pivoted);
		grouped.getGroupBy().add(pivoted);
		grouped.getSelectList().add(aggregate);
		final ExecutionOptions rows = execute(grouped);
		final ColumnInfo[] columns = ColumnInfo.of(rows.getColumns());
		RowSource parent = new RowSource()
		{
			public ColumnInfo getColumn(int index, int cursor)
			{
				return columns[index];
			}

			public int getColumnCount()
			{
				return columns.length;
			}

			public int getColumnIndex()
			{
				return columns.length - 1;
			}

			public boolean isInput(int index)
			{
				return index >= columns.length - 2;
			}

			public List<Object[]> getRows() throws Exception
			{
				List<Object[]> list = new ArrayList<Object[]>();
				while (rows.next())
				{
					Object[] row = new Object[columns.length];
					for (int i = 0; i < row.length; i++)
						row[i] = rows.getValue(i);
					list.add(row);
				}
				// The grouped rows are read through once, and their cursor is closed.
				rows.close();
				return list;
			}
		};
		return new PivotRowSet(spec.getPivot(), parent).execute(null);
	}

	/**
	 * The value of a sub-query (SELECT ...) for the row of the session: the columns of the outer
	 * query it names (qualified by a table that is not its own) go in as the row's values, and the
	 * rows of the query so given are kept on the block under its text, as those of a nested query
	 * of the FROM clause. The first column of the first row (null for none), or of each row for IN.
	 */
	Object subquery(SubqueryExpression e, final SessionEvaluator session, final ExecutionOptions row, boolean list) throws Exception
	{
		// A clone, so putting outer values in does not change the stored query.
		JoinNode query = (JoinNode) e.getQuery().clone();
		// Columns qualified by the query's own tables stay references. An unqualified column is
		// never taken from the outer row.
		final HashSet<String> own = query.getSpec() == null ? new HashSet<String>() : Join.names(query.getSpec());
		new QueryTransformer()
		{
			@Override
			protected Expression filterNode(Expression node) throws Exception
			{
				String table = node instanceof ColumnRef ? ((ColumnRef) node).getTableName() : null;
				ColumnDefinition2 outer = table == null || own.contains(table.toLowerCase()) ? null : session.evaluate((ColumnRef) node);
				if (outer == null)
					return super.filterNode(node);
				Object value = row.getValue(outer.getOrdinal());
				// An outer value goes in by its text as a literal: NUMBER for numbers, BOOLEAN for
				// booleans, STRING otherwise, and NULL for null.
				return value == null ? Literal.nullLiteral() : new Literal(value instanceof Number ? DataType.NUMBER : value instanceof Boolean ? DataType.BOOLEAN : DataType.STRING, value.toString());
			}
		}.transform(new DmlStatement(query));
		List<Object[]> rows = new ArrayList<Object[]>();
		// Since the outer values are part of the text, each different set of outer values is
		// cached under its own text.
		load((QueryBlock) session.getAttribute("block"), QuerySpec.createQuery(query).build(), rows);
		Object[] values = new Object[rows.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = rows.get(i)[0];
		// A scalar subquery takes the first row's first column and ignores further rows; no rows
		// give null.
		return list ? values : values.length == 0 ? null : values[0];
	}

	private static ColumnDefinition2[] concat(ColumnDefinition2[] left, ColumnDefinition2[] right)
	{
		ColumnDefinition2[] all = Arrays.copyOf(left, left.length + right.length);
		for (int i = 0; i < right.length; i++)
		{
			all[left.length + i] = output(right[i].getName(), right[i].getSqlType(), right[i].getPrecision(), right[i].getScale(), left.length + i);
			// Right columns keep their table names and are renumbered after the left ones: with 3
			// left columns, right column 0 gets ordinal 3.
			all[left.length + i].tableName = right[i].getTableName();
		}
		return all;
	}

	/**
	 * Nested-loop join: INNER and CROSS keep the matching pairs, LEFT also a left row without match,
	 * RIGHT a right row without match, FULL both.
	 */
	private List<Object[]> join(SessionEvaluator session, ColumnDefinition2[] columns, List<Object[]> left, List<Object[]> right, int rightWidth, JoinClause join) throws Exception
	{
		JoinType type = join.getJoinType();
		session.setColumns(columns);
		// Every left row is paired with every right row, so the cost is left size times right
		// size.
		QueryExecutor on = ValueConverters.DEFAULT.convert(join.getCondition());
		List<Object[]> result = new ArrayList<Object[]>();
		HashSet<Integer> rightMatched = new HashSet<Integer>();
		for (Object[] l : left)
		{
			List<Object[]> pairs = new ArrayList<Object[]>();
			for (Object[] r : right)
			{
				Object[] row = Arrays.copyOf(l, l.length + rightWidth);
				// The right-hand part of a copied left row starts as nulls, which an unmatched
				// LEFT row keeps.
				System.arraycopy(r, 0, row, l.length, rightWidth);
				pairs.add(row);
			}
			List<Object[]> matched = filter(session, columns, pairs, on);
			result.addAll(matched);
			for (Object[] m : matched)
				rightMatched.add(Integer.valueOf(indexOf(pairs, m)));
			if (matched.isEmpty() && (type == JoinType.LEFT || type == JoinType.FULL))
				result.add(Arrays.copyOf(l, l.length + rightWidth));
		}
		for (int i = 0; (type == JoinType.RIGHT || type == JoinType.FULL) && i < right.size(); i++)
		{
			if (rightMatched.contains(Integer.valueOf(i)))
				continue;
			Object[] row = new Object[columns.length];
			// An unmatched right row has nulls in every left column.
			System.arraycopy(right.get(i), 0, row, columns.length - rightWidth, rightWidth);
			result.add(row);
		}
		return result;
	}

	/** The position of the row itself (not an equal one) in the list. */
	private static int indexOf(List<Object[]> rows, Object[] row)
	{
		for (int i = 0; i < rows.size(); i++)
		{
			if (rows.get(i) == row)
				return i;
		}
		return -1;
	}

	private List<Object[]> filter(SessionEvaluator session, ColumnDefinition2[] columns, List<Object[]> rows, Condition condition) throws Exception
	{
		return condition == null ? rows : filter(session, columns, rows, ValueConverters.DEFAULT.convert(condition));
	}

	/** The rows for which the condition is true (not false or unknown). */
	private List<Object[]> filter(SessionEvaluator session, ColumnDefinition2[] columns, List<Object[]> rows, QueryExecutor condition) throws Exception
	{
		if (condition == null)
			return rows;
		List<Object[]> kept = new ArrayList<Object[]>();
		RowSetCursor cursor = new RowSetCursor(columns, rows);
		while (cursor.next())
		{
			// Row numbers count from 1 within the list being filtered.
			session.setRowNumber(cursor.getPosition() + 1);
			Object value = condition.execute(session, cursor);
			// An unknown (null) result drops the row, as false does.
			if (value != null && session.getDialect().toBoolean(value, false))
				kept.add(rows.get(cursor.getPosition()));
		}
		return kept;
	}

	/**
	 * Replaces the rows by one row per group: the input columns (from the group's first row)
	 * followed by one column per aggregate, named by the aggregate's SQL text.
	 */
	private ColumnDefinition2[] group(SessionEvaluator session, ColumnDefinition2[] columns, List<Object[]> rows, List<Expression2> groupBy, List<FunctionCall> aggregates) throws Exception
	{
		ArrayList<QueryExecutor> keyExecutors = new ArrayList<QueryExecutor>();
		for (Expression2 e : groupBy)
			keyExecutors.add(ValueConverters.DEFAULT.convert(e));
		ArrayList<List<QueryExecutor>> argExecutors = new ArrayList<List<QueryExecutor>>();
		ArrayList<QueryExecutor> contributions = new ArrayList<QueryExecutor>();
		for (FunctionCall call : aggregates)
		{
			// an aggregate takes one argument (COUNT the *)
			if (call.getArguments().size() != 1)
				throw ErrorMapper.createException(ErrorCategory.SQL, "Wrong number of arguments for the function '{0}': {1}.", new Object[] { call.getName(), Integer.valueOf(call.getArguments().size()) });
			List<QueryExecutor> args = new ArrayList<QueryExecutor>();
			for (Expression2 arg : call.getArguments())
			{
				// The star is dropped, so COUNT(*) has no argument executor and counts 1 for each
				// row.
				if (!(arg instanceof StarItem))
					args.add(ValueConverters.DEFAULT.convert(arg));
			}
			argExecutors.add(args);
			// the functions the engine defines (COUNT, MIN) give each row's contribution
			contributions.add(session.translateFunction(call) != null ? new AggregateFunction(call, call.getName(), args) : null);
		}
		LinkedHashMap<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
		LinkedHashMap<List<Object>, Accumulator[]> sums = new LinkedHashMap<List<Object>, Accumulator[]>();
		if (groupBy.isEmpty())
		{
			// Without GROUP BY the single group exists before any row; over no rows its input
			// columns are all null.
			groups.put(new ArrayList<Object>(), new Object[columns.length]);
			sums.put(new ArrayList<Object>(), accumulators(aggregates));
		}
		RowSetCursor cursor = new RowSetCursor(columns, rows);
		while (cursor.next())
		{
			ArrayList<Object> key = new ArrayList<Object>();
			// Keys are lists, so groups match by value, and null key values form one group.
			for (QueryExecutor k : keyExecutors)
				key.add(k.execute(session, cursor));
			if (!groups.containsKey(key))
			{
				// A group's row is its first input row, so columns outside GROUP BY show that
				// row's values; groups keep first-seen order.
				groups.put(key, rows.get(cursor.getPosition()));
				sums.put(key, accumulators(aggregates));
			}
			Accumulator[] acc = sums.get(key);
			for (int a = 0; a < acc.length; a++)
			{
				List<QueryExecutor> args = argExecutors.get(a);
				Object value = args.isEmpty() ? Integer.valueOf(1) : args.get(0).execute(session, cursor);
				// Null arguments are skipped and not counted.
				if (value == null)
					continue;
				// A DISTINCT aggregate takes the raw argument, so repeats are judged on the values
				// themselves.
				if (contributions.get(a) != null && !aggregates.get(a).isDistinct())
					value = contributions.get(a).execute(session, cursor);
				acc[a].add(value);
			}
		}
		ColumnDefinition2[] grouped = Arrays.copyOf(columns, columns.length + aggregates.size());
		for (int a = 0; a < aggregates.size(); a++)
		{
			FunctionCall call = aggregates.get(a);
			String name = call.getName().toUpperCase();
			// COUNT gives 4 (INTEGER); AVG, STDEVP and VARP give 8 (DOUBLE). Any other aggregate
			// starts at -99 and takes its argument's type; output turns a remaining -99 into 12
			// (VARCHAR).
			int type = name.startsWith("COUNT") ? 4 : name.equals("AVG") || name.equals("STDEVP") || name.equals("VARP") ? 8 : -99;
			if (type == -99 && !argExecutors.get(a).isEmpty())
				type = argExecutors.get(a).get(0).prepare(session).sqlType;
			// the sum of an integer column is a BIGINT
			if (name.equals("SUM"))
				type = new SumFunction(call, argExecutors.get(a)).prepare(session).sqlType;
			// the median of decimals is a decimal, of other numbers a double
			if (name.equals("MEDIAN"))
				type = type == 2 || type == 3 ? 3 : 8;
			// The column is named by the call's text, which is the name AggregateReplacer refers
			// to.
			grouped[columns.length + a] = output(call.toString(), type, 0, 0, columns.length + a);
		}
		// The caller's list is emptied and refilled with one row per group.
		rows.clear();
		for (List<Object> key : groups.keySet())
		{
			Object[] row = Arrays.copyOf(groups.get(key), grouped.length);
			Accumulator[] acc = sums.get(key);
			for (int a = 0; a < acc.length; a++)
				row[columns.length + a] = acc[a].result(grouped[columns.length + a].dataType);
			rows.add(row);
		}
		return grouped;
	}

	private static Accumulator[] accumulators(List<FunctionCall> aggregates)
	{
		Accumulator[] acc = new Accumulator[aggregates.size()];
		for (int i = 0; i < acc.length; i++)
		{
			FunctionCall call = aggregates.get(i);
			acc[i] = new Accumulator(call.getName().toUpperCase(), call.isDistinct());
		}
		return acc;
	}

	/** The running value of one aggregate of one group. */
	private static final class Accumulator
	{
		private final String name;
		private final HashSet<Object> distinct;
		private long count;
		private Object value;
		private BigDecimal sum = BigDecimal.ZERO;
		private double sumOfSquares;
		private final List<DataValue> values = new ArrayList<DataValue>();

		Accumulator(String name, boolean distinct)
		{
			this.name = name;
			// A set is kept for a DISTINCT call and for COUNT_DISTINCT.
			this.distinct = distinct || name.equals("COUNT_DISTINCT") ? new HashSet<Object>() : null;
		}

		void add(Object v)
		{
			// A repeated value is neither counted nor added.
			if (distinct != null && !distinct.add(v))
				return;
			count++;
			if (name.equals("MEDIAN"))
				values.add(new NumberValue(v instanceof Number ? v : ValueFormatter.toDecimal(v, BigDecimal.ZERO)));
			else if (name.equals("MIN") || name.equals("MAX"))
			{
				// On equal values the first one seen stays.
				int c = value == null ? 0 : ValueComparer.compareTo(v, value);
				if (value == null || (name.equals("MIN") ? c < 0 : c > 0))
					value = v;
			}
			else if (!name.startsWith("COUNT"))
			{
				BigDecimal d = ValueFormatter.toDecimal(v, BigDecimal.ZERO);
				sum = sum.add(d);
				sumOfSquares += d.doubleValue() * d.doubleValue();
				// SUM stays a Long while every value is integral: 1 then 2 gives Long 3. Once a
				// BigDecimal appears, later integral values keep it a BigDecimal.
				if (value == null || value instanceof Integer || value instanceof Long)
					value = v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte ? (Object) Long.valueOf(sum.longValue()) : sum;
				else
					value = v instanceof Double || v instanceof Float ? (Object) Double.valueOf(sum.doubleValue()) : sum;
			}
		}

		Object result(int type) throws Exception
		{
			if (name.startsWith("COUNT"))
				return Integer.valueOf((int) count);
			// With no values counted, every aggregate but COUNT gives null.
			if (count == 0)
				return null;
			if (name.equals("MEDIAN"))
				return new MedianSelector(null).medianScaled(values, type).getValue();
			double mean = sum.doubleValue() / count;
			if (name.equals("AVG"))
				return Double.valueOf(mean);
			// Population variance as the mean of the squares minus the squared mean: for 1, 2, 3
			// that is 14/3 - 4 = 0.667.
			if (name.equals("VARP"))
				return Double.valueOf(sumOfSquares / count - mean * mean);
			if (name.equals("STDEVP"))
				return Double.valueOf(Math.sqrt(Math.max(0, sumOfSquares / count - mean * mean)));
			// SUM of decimals gives the exact sum; MIN and MAX give the kept value.
			return value instanceof BigDecimal && name.equals("SUM") ? sum : value;
		}
	}

	static boolean isAggregate(Expression e)
	{
		if (!(e instanceof FunctionCall))
			return false;
		for (String name : AGGREGATES)
		{
			if (name.equalsIgnoreCase(e.getName()))
				return true;
		}
		return false;
	}

	static void collectAggregates(Expression e, List<FunctionCall> found)
	{
		if (e == null)
			return;
		if (isAggregate(e))
		{
			// one column per aggregate text: the same call in the select list and HAVING shares it
			for (FunctionCall f : found)
			{
				// Calls are matched by text, ignoring case.
				if (f.toString().equalsIgnoreCase(e.toString()))
					return;
			}
			found.add((FunctionCall) e);
			// Aggregates inside another aggregate's arguments are not gathered.
			return;
		}
		if (e instanceof FunctionCall)
			for (Expression2 arg : ((FunctionCall) e).getArguments())
				collectAggregates(arg, found);
		else if (e instanceof AndFilter)
		{
			collectAggregates(((AndFilter) e).getLeft(), found);
			collectAggregates(((AndFilter) e).getRight(), found);
		}
		else if (e instanceof ArgumentKey)
		{
			collectAggregates(((ArgumentKey) e).getLeft(), found);
			collectAggregates(((ArgumentKey) e).getRight(), found);
		}
		else if (e instanceof BinaryExpression)
		{
			collectAggregates(((BinaryExpression) e).getLeft(), found);
			collectAggregates(((BinaryExpression) e).getRight(), found);
		}
		else if (e instanceof NotPredicate)
			collectAggregates(((NotPredicate) e).getOperand(), found);
	}

	/** Puts a reference to the aggregate's computed column in place of each aggregate call. */
	private static final class AggregateReplacer extends QueryTransformer
	{
		Expression replace(Expression e) throws Exception
		{
			return visit(e);
		}

		@Override
		protected Expression filterNode(Expression e) throws Exception
		{
			if (isAggregate(e))
				return new ColumnRef(null, e.toString(), e.getAlias());
			return super.filterNode(e);
		}
	}

	/** The index of the output column an ORDER BY item names (by position, alias or name), else -1. */
	private static int outputIndex(Expression e, ColumnDefinition2[] out)
	{
		if (e instanceof Literal && e.getConstant().getDataType() == DataType.NUMBER)
		{
			// ORDER BY 2 is index 1. A position outside the output gives -1, and the number is
			// then evaluated as a constant key.
			int i = e.toInt(0) - 1;
			return i >= 0 && i < out.length ? i : -1;
		}
		// A qualified reference never matches an output name.
		if (e instanceof ColumnRef && !((ColumnRef) e).isQualified())
		{
			for (int i = 0; i < out.length; i++)
			{
				if (out[i].getName().equalsIgnoreCase(e.getName()))
					return i;
			}
		}
		return -1;
	}

	static ColumnDefinition2 output(String name, int sqlType, int precision, int scale, int ordinal)
	{
		ColumnDefinition2 c = new ColumnDefinition2(name, name);
		// An unknown type (-99) becomes 12 (VARCHAR).
		c.dataType = sqlType == -99 ? 12 : sqlType;
		int[] a = TypeResolver.getTypeAttributes(null, c.dataType, null, null, null, false);
		// A precision of 0 or less takes the type's default; the size always comes from the type.
		c.precision = precision > 0 ? precision : a[0];
		c.scale = scale;
		c.size = a[2];
		c.ordinal = ordinal;
		return c;
	}
}
