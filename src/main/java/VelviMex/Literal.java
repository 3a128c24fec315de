package VelviMex;

/**
 * A constant in the SQL text: a number, a string, TRUE/FALSE or NULL.
 */
class Literal extends ConstantWrapper implements ClauseElement
{
	private final Constant constant;

	public Literal(DataType type, String text)
	{
		// The type and text go to the Constant unchanged.
		this(new Constant(type, text));
	}

	public Literal(Constant constant)
	{
		this.constant = constant;
	}

	public static Literal nullLiteral()
	{
		// A new Literal on each call; nullValue gives the same.
		return new Literal(Constant.nullConstant());
	}

	public static Literal nullValue()
	{
		return nullLiteral();
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public Constant getConstant()
	{
		return constant;
	}

	public Constant getLiteral()
	{
		return constant;
	}

	/** The value of a constant is the constant itself. */
	@Override
	public Expression getValue()
	{
		return this;
	}

	@Override
	public String evaluate(String dflt)
	{
		// dflt is ignored: a constant always has its own value.
		return constant.getString();
	}

	@Override
	public String getText()
	{
		return constant.getString();
	}

	@Override
	public String toString()
	{
		return constant.toString();
	}
}
