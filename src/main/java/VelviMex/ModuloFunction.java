package VelviMex;

import java.math.BigDecimal;

/**
 * MOD(a, b): the remainder of a divided by b, in the widest class of the two (double, decimal,
 * else long); {@link ModFunction} brings it to the result type. A zero divisor of whole or
 * decimal numbers throws.
 */
class ModuloFunction extends BaseFunction
{
	public ModuloFunction()
	{
		super("MOD", -99, 2, 2);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		if (!checkArguments(args, true))
			return null;
		Object a = args[0];
		Object b = args[1];
		if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
			return Double.valueOf(ValueFormatter.toDouble(a, 0) % ValueFormatter.toDouble(b, 0));
		if (a instanceof BigDecimal || b instanceof BigDecimal)
			return ValueFormatter.toDecimal(a, BigDecimal.ZERO).remainder(ValueFormatter.toDecimal(b, BigDecimal.ZERO));
		// A zero divisor throws ArithmeticException; the sign follows the dividend, so -7 MOD 2 =
		// -1.
		return Long.valueOf(ValueFormatter.toLong(a, 0) % ValueFormatter.toLong(b, 0));
	}
}
