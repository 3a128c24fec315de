package VelviMex;

/**
 * Writes query parts as SQL text.
 */
final class Serializer2
{
	/**
	 * One shared instance; the class holds no state.
	 */
	private static final Serializer2 INSTANCE = new Serializer2();

	private Serializer2()
	{
	}

	public static Serializer2 getInstance()
	{
		return INSTANCE;
	}

	/** The expression as SQL text, with " AS alias" when it has one. */
	public String serialize(Expression2 expression)
	{
		return expression.toItemString();
	}

	/** The items as SQL text, separated by ", ". */
	public String serializeList(ClauseList<? extends Expression2> items)
	{
		StringBuilder sb = new StringBuilder();
		for (Expression2 item : items)
			sb.append(sb.length() > 0 ? ", " : "").append(serialize(item));
		return sb.toString();
	}
}
