package VelviMex;

/**
 * UPDATE spec SET column = value, ... [WHERE condition], or UPDATE spec (columns) SELECT ...
 */
class UpdateQuery extends WriteQuery
{
	public UpdateQuery(ParseContext context)
	{
		super(context);
	}

	@Override
	protected String keyword()
	{
		return "UPDATE";
	}

	@Override
	public String toString()
	{
		if (query != null)
			return super.toString();
		return "UPDATE " + spec + " SET " + assignments + whereText();
	}
}
