package VelviMex;

/**
 * DELETE FROM spec [WHERE condition].
 */
class DeleteQuery extends QueryBlock
{
	public DeleteQuery(ParseContext context)
	{
		super(context);
	}

	@Override
	public String toString()
	{
		// The WHERE part comes from whereText, present only when a condition is set.
		return "DELETE FROM " + spec + whereText();
	}
}
