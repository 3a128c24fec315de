package VelviMex;

/**
 * A bare word argument of a function, such as the unit of TIMESTAMPADD(SECOND, n, t).
 */
class Keyword extends NamedExpression
{
	private final String text;

	public Keyword(String text)
	{
		// The word is kept as written, for example "SECOND", and getText and toString both return
		// it unchanged.
		this.text = text;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
