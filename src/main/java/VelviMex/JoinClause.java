package VelviMex;

/**
 * One JOIN of a FROM clause: the kind, the joined spec and the ON condition (null for CROSS).
 */
class JoinClause
{
	private final JoinType type;
	private final QuerySpec spec;
	private final Condition condition;
	private final QueryHint hints;

	public JoinClause(JoinType type, QuerySpec spec, Condition condition)
	{
		this(type, spec, condition, null, null);
	}

	/** The alias is the joined spec's own (see {@link #getAlias()}); the hints are the spec's hint. */
	public JoinClause(JoinType type, QuerySpec spec, Condition condition, String alias, QueryHint hints)
	{
		this.type = type;
		this.spec = spec;
		this.condition = condition;
		this.hints = hints;
	}

	public QueryHint getHints()
	{
		return hints;
	}

	/** The alias and hints as the five-argument constructor takes them, under the names OuterJoinPruner copies a join with. */
	public String getColumns()
	{
		return getAlias();
	}

	public QueryHint getOptions()
	{
		return hints;
	}

	public JoinType getJoinType()
	{
		return type;
	}

	/**
	 * Same value as getJoinType.
	 */
	public JoinType getType()
	{
		return type;
	}

	public QuerySpec getSpec()
	{
		return spec;
	}

	/**
	 * getTable and getQuerySpec give the same spec as getSpec.
	 */
	public QuerySpec getTable()
	{
		return spec;
	}

	public QuerySpec getQuerySpec()
	{
		return spec;
	}

	public Condition getCondition()
	{
		return condition;
	}

	public String getAlias()
	{
		// The alias is always the spec's.
		return spec.getAlias();
	}

	@Override
	public String toString()
	{
		// INNER prints as plain "JOIN", others as "LEFT JOIN t ON ..."; a null condition prints no
		// ON.
		return (type == JoinType.INNER ? "" : type + " ") + "JOIN " + spec + (condition == null ? "" : " ON " + condition);
	}
}
