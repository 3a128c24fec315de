package VelviMex;

/**
 * A table hint of a FROM item (the text in WITH (...)); the parser reads none, so specs carry
 * none unless a rewriter sets one.
 */
class QueryHint
{
	private final String text;

	public QueryHint(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		// This is the bare hint text, without the WITH ( ) around it.
		return text;
	}
}
