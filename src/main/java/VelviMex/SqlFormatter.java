package VelviMex;

/**
 * Writes parts of a statement back as SQL text.
 */
class SqlFormatter
{
	/**
	 * One shared instance; it holds no state.
	 */
	private static final SqlFormatter instance = new SqlFormatter();

	public static SqlFormatter getInstance()
	{
		return instance;
	}

	/** The items of an ORDER BY clause, comma separated, without the keywords. */
	public String formatOrderBy(ClauseList<?> items)
	{
		return items.toString();
	}

	/** The count of a LIMIT clause. */
	public String formatLimit(Integer limit)
	{
		// A null limit gives the text "null".
		return String.valueOf(limit);
	}

	/** SQL text for a message: the text as written. */
	public String format(String text)
	{
		return text;
	}

	/** A list of expressions, comma separated. */
	public String format(ExpressionList list)
	{
		return list.toString();
	}
}
