package VelviMex;

/**
 * The constant kinds under their literal name; the same values as {@link DataType}.
 */
final class LiteralType
{
	public static final DataType NUMBER = DataType.NUMBER;
	public static final DataType STRING = DataType.STRING;
	public static final DataType BOOLEAN = DataType.BOOLEAN;

	/**
	 * Private, so the class only holds these aliases.
	 */
	private LiteralType()
	{
	}
}
