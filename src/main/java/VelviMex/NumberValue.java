package VelviMex;

/** A number (Long, Double or BigDecimal) as a {@link DataValue}. */
class NumberValue extends DataValue
{
	public NumberValue(Object number)
	{
		// Passes the number to DataValue as given; nothing is converted here.
		super(number);
	}
}
