package VelviMex;

import java.util.List;

/**
 * A join seen as a link of a chain (see {@link QuerySpec#getJoin()}): its spec carries the joins
 * that follow it. It remembers the join of the FROM clause it stands for, so that
 * {@link ExpressionRewriter2#replaceJoin} finds it again.
 */
class TableReference extends JoinClause
{
	private final boolean outer;
	/** The join of the FROM clause's list this link stands for, or null for a new link. */
	final JoinClause source;

	public TableReference(JoinType type, QuerySpec spec, Expression2 condition, String alias, boolean outer)
	{
		// The condition must be a Condition or the cast throws ClassCastException; a new link has
		// no source and no hints.
		this(type, spec, (Condition) condition, alias, outer, null);
	}

	private TableReference(JoinType type, QuerySpec spec, Condition condition, String alias, boolean outer, JoinClause source)
	{
		// Hints come from the FROM clause's join this link stands for.
		super(type, spec, condition, alias, source == null ? null : source.getHints());
		this.outer = outer;
		this.source = source;
	}

	/** The link for joins[index]: its spec carries joins[index + 1 ..]. */
	static TableReference chain(List<JoinClause> joins, int index)
	{
		JoinClause join = joins.get(index);
		QuerySpec.Builder spec = QuerySpec.copyOf(join.getSpec());
		// The copied spec's own join is cleared first, so only the joins after index follow: for
		// [A, B, C], index 0 carries B and C.
		spec.withJoin(null);
		for (int i = index + 1; i < joins.size(); i++)
			spec.withJoin(joins.get(i));
		JoinType type = join.getJoinType();
		return new TableReference(type, spec.build(), join.getCondition(), join.getAlias(),
			type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.FULL, join);
	}

	/** The joined spec, carrying the joins that follow. */
	public QuerySpec getSubquery()
	{
		return getSpec();
	}

	/** True for LEFT, RIGHT and FULL joins. */
	public boolean isOuter()
	{
		return outer;
	}
}
