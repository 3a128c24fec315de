package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The join stage of a join chain (see {@link JoinBuilder}): turns a WHERE term that tests a
 * sub-query into a join of the FROM clause. SemiAntiJoinEXISTS takes [NOT] EXISTS (query),
 * SemiAntiJoinIN takes x [NOT] IN (query). The query becomes a nested SELECT DISTINCT of the
 * columns the test needs, under a new alias: a semi-join is an INNER JOIN on them, an anti-join a
 * LEFT JOIN whose added rows the WHERE keeps by a marker column that IS NULL. NOT IN keeps its
 * null rules: a row does not pass when x is null or the query gives a null, unless the query gives
 * no rows. A query converts when it is a plain SELECT (no GROUP BY, HAVING, aggregate, LIMIT,
 * OFFSET or set operation) whose WHERE terms are either its own or an equality of one of its
 * expressions with a column of the outer query. A term the stage leaves goes to the next stage.
 */
class Join
{
	private final JoinPolicy kind;
	private final Join next;
	private final List<Exception> errors;

	public Join(JoinPolicy kind, Join next, List<Exception> errors)
	{
		this.kind = kind;
		this.next = next;
		this.errors = errors;
	}

	/** The term that stays in the WHERE of the select: the same term, null, or the anti-join test. */
	public Expression convert(SelectBlock select, Expression term) throws Exception
	{
		Expression e = term;
		boolean anti = false;
		// A NOT around the test makes the term an anti-join.
		if (e instanceof NotPredicate)
		{
			anti = true;
			e = ((NotPredicate) e).getOperand();
		}
		Expression converted = null;
		if (kind == JoinPolicy.SemiAntiJoinEXISTS && e instanceof ExistsCondition)
			converted = join(select, e.getSubquery().getQuery(), null, anti, term);
		else if (kind == JoinPolicy.SemiAntiJoinIN && e instanceof ArgumentKey && ((ArgumentKey) e).getRight() instanceof SubqueryExpression)
		{
			ArgumentKey k = (ArgumentKey) e;
			if (k.getOperator() == Operator.IN || k.getOperator() == Operator.NOT_IN)
				converted = join(select, k.getRight().getSubquery().getQuery(), k.getLeft(), anti != (k.getOperator() == Operator.NOT_IN), term);
		}
		if (converted != null)
			return converted == term ? null : converted;
		return next == null ? term : next.convert(select, term);
	}

	/**
	 * Adds the join for the query; the term for the WHERE (the anti-join test, or the given term
	 * itself when it is consumed), or null when the query does not convert.
	 */
	private Expression join(SelectBlock select, JoinNode query, Expression value, boolean anti, Expression term) throws Exception
	{
		if (!(query instanceof SelectBlock))
			return null;
		SelectBlock sub = (SelectBlock) query;
		// IN needs exactly one select item, which becomes the join key.
		if (sub.getSpec() == null || !sub.getGroupBy().isEmpty() || sub.getHaving() != null || sub.getLimitClause() != null
			|| sub.getOffsetClause() != null || sub.getUnion() != null || (value != null && sub.getSelectList().size() != 1))
			return null;
		HashSet<String> inner = names(sub.getSpec());
		HashSet<String> outer = names(select.getSpec());
		List<Expression> local = new ArrayList<Expression>();
		List<Expression> innerKeys = new ArrayList<Expression>();
		List<Expression> outerKeys = new ArrayList<Expression>();
		for (Expression item : sub.getSelectList())
		{
			// An aggregate makes the query one row, so it cannot become a DISTINCT join; for IN
			// the key must be a single expression over the inner tables.
			if (hasAggregate(item) || (value != null && (item instanceof StarItem || !scope(item, inner))))
				return null;
		}
		for (JoinClause j : sub.getJoins())
		{
			// The sub-query's own ON conditions must use only its own tables.
			if (!scope(j.getCondition(), inner))
				return null;
		}
		if (value != null && !scope(value, outer))
			return null;
		// Each WHERE term stays inside the nested SELECT or becomes a join key; any other term
		// stops the conversion.
		for (Expression t : Filter.conjuncts(sub.getCondition(), new ArrayList<Expression>()))
		{
			if (scope(t, inner))
			{
				local.add(t);
				continue;
			}
			if (!(t instanceof ArgumentKey) || ((ArgumentKey) t).getOperator() != Operator.EQUAL)
				return null;
			Expression l = ((ArgumentKey) t).getLeft();
			Expression r = ((ArgumentKey) t).getRight();
			if (l instanceof ColumnRef && isOuter((ColumnRef) l, inner, outer) && scope(r, inner))
			{
				innerKeys.add(r);
				outerKeys.add(l);
			}
			else if (r instanceof ColumnRef && isOuter((ColumnRef) r, inner, outer) && scope(l, inner))
			{
				innerKeys.add(l);
				outerKeys.add(r);
			}
			else
				return null;
		}

		// The alias is "__sj" plus the join count plus one, raised until it is free: with two
		// joins "__sj3", or "__sj4" when "__sj3" is taken.
		String alias = "__sj" + (select.getJoins().size() + 1);
		for (int i = select.getJoins().size() + 2; outer.contains(alias.toLowerCase()); i++)
			alias = "__sj" + i;
		QuerySpec table = QuerySpec.aliased(alias).build();
		SelectBlock derived = new SelectStatement(null);
		derived.setSpec(sub.getSpec());
		derived.setCondition(Filter.and(local));
		// DISTINCT keeps an outer row from being repeated once per matching inner row.
		derived.setDistinct(true);
		ClauseList<Expression2> items = new ClauseList<Expression2>();
		List<Expression> on = new ArrayList<Expression>();
		if (value != null)
		{
			ColumnRef key = item(items, (Expression2) sub.getSelectList().get(0), alias + "_k", table);
			Condition equal = new Criterion((Expression) value.clone(), Operator.EQUAL, key);
			// For NOT IN the ON also matches when the key or x is null, so such a row finds a
			// match, gets a non-null marker and is dropped. With no inner rows nothing matches and
			// the row is kept.
			on.add(!anti ? equal : new AndFilter(new AndFilter(equal, FilterOperator.Or, new Criterion(key, Operator.IS, Literal.nullLiteral())),
				FilterOperator.Or, new Criterion((Expression) value.clone(), Operator.IS, Literal.nullLiteral())));
		}
		for (int i = 0; i < innerKeys.size(); i++)
			on.add(new Criterion(item(items, (Expression2) innerKeys.get(i), alias + "_" + (i + 1), table), Operator.EQUAL, (Expression) outerKeys.get(i).clone()));
		ColumnRef marker = null;
		// The constant-1 marker is null only on rows the LEFT JOIN added. It also keeps an EXISTS
		// with no keys from having an empty select list.
		if (anti || items.isEmpty())
			marker = item(items, new Literal(DataType.NUMBER, "1"), alias + "_m", table);
		derived.setSelectList(items);

		// The FROM is rebuilt from a copy: joins cleared, the old ones added back, then the new
		// join last.
		QuerySpec.Builder from = QuerySpec.copyOf(select.getSpec());
		from.withJoin(null);
		for (JoinClause j : select.getJoins())
			from.withJoin(j);
		from.withJoin(new JoinClause(anti ? JoinType.LEFT : JoinType.INNER, QuerySpec.createQuery(derived).withAlias(alias).build(), Filter.and(on)));
		select.setSpec(from.build());
		// An anti-join keeps only outer rows with no match.
		return anti ? new Criterion(marker, Operator.IS, Literal.nullLiteral()) : term;
	}

	/** Adds a copy of the expression under the name to the items; the column of the nested table that gives it. */
	private static ColumnRef item(ClauseList<Expression2> items, Expression2 e, String name, QuerySpec table)
	{
		// The alias is set on the clone, not on the given expression.
		Expression2 copy = (Expression2) e.clone();
		copy.setAlias(name);
		items.add(copy);
		return new ColumnRef(table, name);
	}

	/** The reference names (lower case) of the spec and the specs joined to it. */
	static HashSet<String> names(QuerySpec spec)
	{
		HashSet<String> names = new HashSet<String>();
		if (spec.getReferenceName() != null)
			names.add(spec.getReferenceName().toLowerCase());
		for (JoinClause j : spec.getJoins())
		{
			if (j.getSpec().getReferenceName() != null)
				names.add(j.getSpec().getReferenceName().toLowerCase());
		}
		return names;
	}

	/** True for a column qualified with a table of the outer query that the inner query does not hide. */
	private static boolean isOuter(ColumnRef c, HashSet<String> inner, HashSet<String> outer)
	{
		// An unqualified column never counts as an outer one.
		String table = c.getTableName() == null ? null : c.getTableName().toLowerCase();
		return table != null && !inner.contains(table) && outer.contains(table);
	}

	/**
	 * True when the expression holds no sub-query and each of its qualified columns belongs to a
	 * table of names (an unqualified column is taken as one of the nearest query's).
	 */
	private static boolean scope(Expression e, HashSet<String> names) throws Exception
	{
		if (e == null)
			return true;
		List<ColumnRef> columns = new ArrayList<ColumnRef>();
		// A false from Filter.columns means a sub-query was found.
		if (!Filter.columns(e, columns))
			return false;
		for (ColumnRef c : columns)
		{
			String table = c.getTableName() == null ? null : c.getTableName().toLowerCase();
			// Unqualified columns pass; only a qualifier outside names fails.
			if (table != null && !names.contains(table))
				return false;
		}
		return true;
	}

	private static boolean hasAggregate(Expression e) throws Exception
	{
		final boolean[] found = { false };
		new QueryTransformer()
		{
			@Override
			protected Expression filterNode(Expression node) throws Exception
			{
				// An aggregate anywhere in the expression, nested ones included, counts.
				found[0] |= SelectEvaluator.isAggregate(node);
				return super.filterNode(node);
			}
		}.visit(e);
		return found[0];
	}
}
