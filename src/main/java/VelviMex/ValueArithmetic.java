package VelviMex;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Arithmetic on {@link DataValue}s: a BigDecimal operand makes the result a BigDecimal, else a
 * Double or Float operand makes it a Double, else it is a Long.
 */
class ValueArithmetic
{
	/**
	 * The operands are expected to be numbers. For example, 1 + 2.5 gives the Double 3.5, and 1 +
	 * BigDecimal 2.5 gives the BigDecimal 3.5.
	 */
	public static DataValue add(DataValue a, DataValue b, ConnectionContext context) throws Exception
	{
		Object x = a.getValue();
		Object y = b.getValue();
		if (x instanceof BigDecimal || y instanceof BigDecimal)
			return new NumberValue(ValueFormatter.toDecimal(x, null).add(ValueFormatter.toDecimal(y, null)));
		if (isFloating(x) || isFloating(y))
			return new NumberValue(Double.valueOf(((Number) x).doubleValue() + ((Number) y).doubleValue()));
		return new NumberValue(Long.valueOf(((Number) x).longValue() + ((Number) y).longValue()));
	}

	/** The value divided by n; a Long that n does not divide becomes a Double. */
	public static DataValue divide(DataValue a, long n) throws Exception
	{
		Object x = a.getValue();
		// DECIMAL128 keeps 34 digits, so 1 / 3 rounds instead of throwing for a non-terminating
		// quotient.
		if (x instanceof BigDecimal)
			return new NumberValue(((BigDecimal) x).divide(BigDecimal.valueOf(n), MathContext.DECIMAL128));
		// 7 / 2 gives the Double 3.5, and 8 / 2 gives the Long 4. An n of 0 throws
		// ArithmeticException for whole and BigDecimal values; a Double gives Infinity or NaN.
		if (isFloating(x) || ((Number) x).longValue() % n != 0)
			return new NumberValue(Double.valueOf(((Number) x).doubleValue() / n));
		return new NumberValue(Long.valueOf(((Number) x).longValue() / n));
	}

	private static boolean isFloating(Object x)
	{
		return x instanceof Double || x instanceof Float;
	}
}
