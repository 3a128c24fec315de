package VelviMex;

/**
 * A statement parameter: ? (numbered from 1 in text order) or @name.
 */
class ParameterExpression extends NamedExpression
{
	private final String text;
	private final int index;
	private String value;

	public ParameterExpression(String text, int index)
	{
		this.text = text;
		this.index = index;
	}

	/** The position of a ? parameter (from 1); 0 for @name. */
	public int getIndex()
	{
		return index;
	}

	/** The name of an @name parameter without the @, or null for ?. */
	@Override
	public String getName()
	{
		// ? gives null here, and its position comes from getIndex instead.
		return text.startsWith("@") ? text.substring(1) : null;
	}

	/** Binds the value the parameter stands for (null for NULL). */
	public void setValue(String value)
	{
		// Binding null again makes getConstant return null and evaluate fall back to its default.
		this.value = value;
	}

	/** The bound value as a string constant, or null while none is bound. */
	@Override
	public Constant getConstant()
	{
		// A new constant on each call, always typed STRING whatever the value looks like.
		return value == null ? null : new Constant(DataType.STRING, value);
	}

	@Override
	public String evaluate(String dflt)
	{
		return value != null ? value : dflt;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
