package VelviMex;

/**
 * A value the engine computes with (see {@link ValueArithmetic}), compared by the engine's rules
 * ({@link ValueComparer}).
 */
abstract class DataValue
{
	protected final Object value;

	protected DataValue(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/** Less than, equal to or greater than zero as this value is below, equal to or above the other. */
	public int compare(DataValue other, ConnectionContext context)
	{
		// The context is not consulted; both raw values go to ValueComparer.compareTo.
		return ValueComparer.compareTo(value, other.value);
	}
}
