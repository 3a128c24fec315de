/*
 * Compares two values for the executor. compare applies an operator to the sign that compareTo
 * gives. A null on either side yields false for every operator, NOT_EQUAL included, and so does
 * any operator beyond the six listed. compareTo tries a numeric order, then a time order, then a
 * text order, falling through whenever a conversion fails.
 */
package VelviMex;

import java.math.BigDecimal;

/**
 * Two-valued comparison of values: numbers by value, dates by time, other values as text.
 * A null operand matches nothing.
 */
class ValueComparer
{
	public boolean compare(Object left, Object right, Operator op)
	{
		if (left == null || right == null)
			return false;
		int c = compareTo(left, right);
		switch (op)
		{
			case EQUAL: return c == 0;
			case NOT_EQUAL: return c != 0;
			case BIGGER: return c > 0;
			case BIGGER_EQUAL: return c >= 0;
			case SMALLER: return c < 0;
			case SMALLER_EQUAL: return c <= 0;
			default: return false;
		}
	}

	public static int compareTo(Object left, Object right)
	{
		// Booleans convert as 1 or 0, so TRUE equals 1.
		if ((left instanceof Number || left instanceof Boolean) && (right instanceof Number || right instanceof Boolean))
			return ValueFormatter.toDecimal(left, BigDecimal.ZERO).compareTo(ValueFormatter.toDecimal(right, BigDecimal.ZERO));
		// A number against parsable text compares by value, so 10 against "9" orders 10 as bigger.
		if (left instanceof Number || right instanceof Number)
		{
			BigDecimal l = ValueFormatter.toDecimal(left, null);
			BigDecimal r = ValueFormatter.toDecimal(right, null);
			if (l != null && r != null)
				return l.compareTo(r);
		}
		if (left instanceof java.util.Date || right instanceof java.util.Date)
		{
			// Text that is not a timestamp makes toTimestamp throw, and the catch drops to the
			// text order.
			try
			{
				return ValueFormatter.toTimestamp(left).compareTo(ValueFormatter.toTimestamp(right));
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		return ValueFormatter.toText(left, "").compareTo(ValueFormatter.toText(right, ""));
	}
}
