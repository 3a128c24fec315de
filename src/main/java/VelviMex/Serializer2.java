package VelviMex;

/**
 * Writes query parts as SQL text.
 */
final class Serializer2
{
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
}
