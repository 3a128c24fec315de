package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Drops the WHERE terms (AND operands) "column IS NOT NULL" of a SELECT whose column cannot be null in the rows
 * the FROM clause gives: a column an inner join's ON condition compares with = to another column,
 * or a key column (from the metadata client) of a table that no outer join brings in. A FROM
 * clause with a RIGHT or FULL join is left alone.
 */
class IsnullKeyColumnMinimizer extends QueryTransformer
{
	private final ApiClient client;
	/**
	 * Filled again for each SELECT, so keys of one SELECT never count for another.
	 */
	private final HashSet<String> keys = new HashSet<String>();
	private String single;

	public IsnullKeyColumnMinimizer(ApiClient client)
	{
		this.client = client;
	}

	public boolean minimize(DmlStatement statement) throws Exception
	{
		return transform(statement);
	}

	@Override
	protected boolean transformSelect(SelectBlock select) throws Exception
	{
		keys.clear();
		QuerySpec spec = select.getSpec();
		if (spec == null)
			return false;
		// Unqualified columns are resolved only when the FROM has no joins; otherwise they get the
		// key "null.col", which never matches.
		single = spec.getJoins().isEmpty() ? lower(spec.getReferenceName()) : null;
		addKeys(spec);
		for (JoinClause join : select.getJoins())
		{
			JoinType type = join.getJoinType();
			// A RIGHT or FULL join can add null rows to any side, so no term is dropped.
			if (type == JoinType.RIGHT || type == JoinType.FULL)
				return false;
			// A LEFT join's table can be null-extended: neither its keys nor its ON equalities
			// count.
			if (type == JoinType.LEFT)
				continue;
			addKeys(join.getSpec());
			// An inner join keeps a row only when column = column is true, so both columns are
			// non-null in every row it gives.
			for (Expression e : Filter.conjuncts(join.getCondition(), new ArrayList<Expression>()))
			{
				ArgumentKey k = e instanceof ArgumentKey ? (ArgumentKey) e : null;
				if (k != null && k.getOperator() == Operator.EQUAL && k.getLeft() instanceof ColumnRef && k.getRight() instanceof ColumnRef)
				{
					keys.add(key((ColumnRef) k.getLeft()));
					keys.add(key((ColumnRef) k.getRight()));
				}
			}
		}
		List<Expression> where = Filter.conjuncts(select.getCondition(), new ArrayList<Expression>());
		List<Expression> kept = new ArrayList<Expression>();
		for (Expression e : where)
		{
			ArgumentKey k = e instanceof ArgumentKey ? (ArgumentKey) e : null;
			// Only "col IS NOT NULL" with a literal NULL and a known non-null column is dropped;
			// every other term is kept as it was.
			if (k == null || k.getOperator() != Operator.IS_NOT || !(k.getLeft() instanceof ColumnRef) || k.getRight() == null
				|| !k.getRight().isConstant() || !k.getRight().getConstant().isNull() || !keys.contains(key((ColumnRef) k.getLeft())))
				kept.add(e);
		}
		// Nothing dropped: the condition is left as it is and false is returned.
		if (kept.size() == where.size())
			return false;
		select.setCondition(Filter.and(kept));
		return true;
	}

	/** The key columns the metadata gives for a table of the source. */
	private void addKeys(QuerySpec spec) throws Exception
	{
		// Without a client, or for a sub-query or a temporary table, no key columns are added.
		if (client == null || !spec.isTable() || spec.isTemporary())
			return;
		for (ColumnDefinition2 column : client.fetchFieldArrays(spec.getCatalog(), spec.getSchema(), spec.getName()))
		{
			if (column.isKey())
				keys.add(lower(spec.getReferenceName()) + "." + column.getName().toLowerCase());
		}
	}

	/** table.column in lower case; an unqualified column is the only table's. */
	private String key(ColumnRef column)
	{
		String table = column.getTableName() != null ? lower(column.getTableName()) : single;
		return table + "." + column.getName().toLowerCase();
	}

	private static String lower(String name)
	{
		return name == null ? null : name.toLowerCase();
	}
}
