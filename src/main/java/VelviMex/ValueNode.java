package VelviMex;

/**
 * A value of the typed value tree that a {@link ValueTreeVisitor} walks: an element of a parsed
 * JSON document ({@link JsonItem}) or a list of values ({@link ArrayNode}). Its type is one of the
 * {@link ValueTypes.Kind} codes.
 */
abstract class ValueNode
{
	/**
	 * This is one of the ValueTypes.Kind codes; Kind.isStructured takes it directly.
	 */
	public abstract int getTypeCode();

	/** True for a null value and for a text, list or record with nothing in it. */
	public abstract boolean isEmpty();
}
