package VelviMex;

/**
 * UPSERT INTO spec (columns) VALUES (values): insert the row, or update it when it exists.
 */
class UpsertQuery extends WriteQuery
{
	public UpsertQuery(ParseContext context)
	{
		super(context);
	}

	@Override
	protected String keyword()
	{
		return "UPSERT INTO";
	}
}
