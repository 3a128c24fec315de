package VelviMex;

/**
 * One JOIN of a FROM clause: the kind, the joined spec and the ON condition (null for CROSS).
 */
class JoinClause
{
	private final JoinType type;
	private final QuerySpec spec;
	private final Condition condition;

	public JoinClause(JoinType type, QuerySpec spec, Condition condition)
	{
		this.type = type;
		this.spec = spec;
		this.condition = condition;
	}

	public JoinType getJoinType()
	{
		return type;
	}

	public JoinType getType()
	{
		return type;
	}

	public QuerySpec getSpec()
	{
		return spec;
	}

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
		return spec.getAlias();
	}

	@Override
	public String toString()
	{
		return (type == JoinType.INNER ? "" : type + " ") + "JOIN " + spec + (condition == null ? "" : " ON " + condition);
	}
}
