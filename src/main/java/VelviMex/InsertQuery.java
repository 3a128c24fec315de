package VelviMex;

/**
 * INSERT INTO spec (columns) VALUES (values), or INSERT INTO spec (columns) SELECT ...
 */
class InsertQuery extends WriteQuery
{
	public InsertQuery(ParseContext context)
	{
		super(context);
	}

	@Override
	protected String keyword()
	{
		// Keyword that starts this statement's SQL text.
		return "INSERT INTO";
	}
}
