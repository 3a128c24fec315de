/*
 * Evaluates one binary comparison operator on two loosely typed operands, using SQL-style
 * three-valued logic in which a null operand makes equality and ordering return null. evaluate
 * dispatches on the operator. equalsValue, greaterThan and lessThan first ask typeOf for a common
 * comparison type, then convert both sides through the shared ValueReader and compare them in that
 * type. The IN, NOT IN and DISTINCT FROM operators are built on equalsValue, and string
 * comparisons follow the caseSensitive flag fixed at construction.
 */
package VelviMex;

import java.math.BigDecimal;

/**
 * Evaluates to most common Comparison expressions.
 */
 public final class ComparisonEvaluator implements Formatter
{
	/**
	 * Converts each operand to the type that typeOf chooses; it is built over the data context
	 * passed to the constructor.
	 */
	private final ValueReader valueAccessor;
	/**
	 * Chooses exact or case-folded comparison for the string type (code 1) in equality, ordering,
	 * CONTAINS and LIKE.
	 */
	private final boolean caseSensitive;

	public ComparisonEvaluator(DataContext ds, boolean caseSensitive)
	{
		this.valueAccessor = new ValueReader(ds);
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Returns a Boolean, or null when the result is unknown because an operand is null; operators
	 * without a case give false.
	 */
	public Object evaluate(Object l, Object r, Operator op)
		 throws Exception
	{
		switch(op)
		{
			case EQUAL:
				return equalsValue(l, r);
			case NOT_EQUAL:
				// Negates equality but passes null through, so NOT_EQUAL with a null side stays
				// unknown rather than becoming true.
				Object eq = equalsValue(l, r);
				if(eq == null) return eq;
				return !((Boolean)eq).booleanValue();
				/* Comparisons */
			case BIGGER:
				return greaterThan(l, r, false);
			case BIGGER_EQUAL:
				return greaterThan(l, r, true);
			case SMALLER:
				return lessThan(l, r, false);
			case SMALLER_EQUAL:
				return lessThan(l, r, true);
			case IN:
				return in(l, r);
			case NOT_IN:
				return notIn(l, r);
			case CONTAINS:
				return contains2(l, r);
			case LIKE:
				return like(l, r);
			case IS:
				return is(l, r);
			case IS_NOT:
				// is never returns null, so its negation is always a plain boolean.
				return !is(l, r);
			case DISTINCT_FROM:
				return distinctFrom(l, r);
			case NOT_DISTINCT_FROM:
				return notDistinctFrom(l, r);
			default:
				return false;
		}
	}

	/**
	 * Picks the type code both sides are compared in; the checks run in priority order and the
	 * first that matches either side wins. The codes are 1 string, 2 integer or boolean, 3 double
	 * or float, 4 any DateTimeValue, 5 DateTimeValue of kind 1, 6 BigDecimal and 7 binary.
	 * Example: a BigDecimal against a Double gives 6, an Integer 5 against the String "5" gives 2
	 * so both sides are read with getLong, and two Strings fall through to 1.
	 */
	private int typeOf(Object l, Object r)
	{
		if(isBoolean(l) || isBoolean(r))
		{
			return 2;
		}
		if(isCollection(l) || isCollection(r))
		{
			return 5;
		}
		// This check runs after the kind-1 test above, so it catches every other DateTimeValue.
		if(isRecord(l) || isRecord(r))
		{
			return 4;
		}
		if(isDecimal(l) || isDecimal(r))
		{
			return 6;
		}
		if(isFloat(l) || isFloat(r))
		{
			return 3;
		}
		if(isBinary(l) || isBinary(r))
		{
			return 7;
		}
		if(isInteger(l) || isInteger(r))
		{
			return 2;
		}
		return 1;
	}

	private boolean isBinary(Object l)
	{
		return false;
	}

	private boolean isInteger(Object l)
	{
		return l instanceof Long || l instanceof Integer || l instanceof Short
			 || l instanceof Byte;
	}

	private boolean isFloat(Object l)
	{
		return l instanceof Double || l instanceof Float;
	}

	private boolean isDecimal(Object l)
	{
		return l instanceof BigDecimal;
	}

	private boolean isCollection(Object l)
	{
		return l instanceof DateTimeValue && ((DateTimeValue)l).getKind() == 1;
	}

	private boolean isRecord(Object l)
	{
		return l instanceof DateTimeValue;
	}

	private boolean isBoolean(Object l)
	{
		return l instanceof Boolean;
	}

	/**
	 * Returns null when either side is null, otherwise a Boolean computed in the type chosen by
	 * typeOf.
	 */
	private Object equalsValue(Object l, Object r)
		 throws Exception
	{
		if(l == null || r == null)
		{
			return null;
		}
		int type = typeOf(l, r);
		if(type == 1)
		{
			// Each side's string form is read with "" as the fallback value.
			String lv = valueAccessor.getString(l, "");
			String rv = valueAccessor.getString(r, "");
			if(this.caseSensitive)
			{
				return StringUtils.equalsExact(lv, rv);
			}
			return StringUtils.equalsIgnoreCase(lv, rv);
		}
		else if(type == 2)
		{
			return valueAccessor.getLong(l, 0L) == valueAccessor.getLong(r, 0L);
		}
		else if(type == 6)
		{
			// compareTo is used rather than equals, so scale is ignored and 1.0 equals 1.00 here.
			return valueAccessor.getDecimal(l, new BigDecimal(0)).compareTo(
				 valueAccessor.getDecimal(r, new BigDecimal(0))) == 0;
		}
		else if(type == 7)
			return 0;
		else if(type == 3)
		{
			return valueAccessor.getDouble(l, 0D) == valueAccessor.getDouble(r, 0D);
		}
		else if(type == 5)
		{
			DateTimeValue v1 = valueAccessor.getDate(l, null);
			DateTimeValue v2 = valueAccessor.getDate(r, null);
			// A side that does not convert to a date makes them unequal.
			if(v1 == null || v2 == null)
			{
				return Boolean.FALSE;
			}
			// Two dates match when their tick counts are the same.
			return (v1.getTicks() == v2.getTicks());
		}
		else if(type == 4)
		{
			DateTimeValue v1 = valueAccessor.getDateTime(l, (DateTimeValue)null);
			DateTimeValue v2 = valueAccessor.getDateTime(r, (DateTimeValue)null);
			if(v1 == null || v2 == null)
			{
				return Boolean.FALSE;
			}
			return (v1.getTicks() == v2.getTicks());
		}
		return l == r;
	}

	/**
	 * Shared by BIGGER (eq false) and BIGGER_EQUAL (eq true). Null operands give null, and a side
	 * that does not convert to a date or date-time gives false.
	 */
	private Object greaterThan(Object l, Object r, boolean eq)
		 throws Exception
	{
		if(l == null || r == null)
		{
			return null;
		}

		int type = typeOf(l, r);

		if(type == 1)
		{
			String lv = valueAccessor.getString(l, "");
			String rv = valueAccessor.getString(r, "");

			if(!this.caseSensitive)
			{
				// Both sides are folded the same way before the ordinal compareTo, so the ordering
				// ignores case.
				lv = StringUtils.foldCase(lv);
				rv = StringUtils.foldCase(rv);
			}
			return eq ? (lv.compareTo(rv) >= 0) : (lv.compareTo(rv) > 0);
		}
		else if(type == 2)
		{
			long lv = valueAccessor.getLong(l, 0L);
			long rv = valueAccessor.getLong(r, 0L);
			return eq ? (lv >= rv) : (lv > rv);
		}
		else if(type == 6)
		{
			BigDecimal lv = valueAccessor.getDecimal(l, new BigDecimal(0));
			BigDecimal rv = valueAccessor.getDecimal(r, new BigDecimal(0));
			return eq ? (lv.compareTo(rv) >= 0) : (lv.compareTo(rv) > 0);
		}
		else if(type == 7)
		{
			return 0;
		}
		else if(type == 3)
		{
			double lv = valueAccessor.getDouble(l, 0D);
			double rv = valueAccessor.getDouble(r, 0D);
			return eq ? (lv >= rv) : (lv > rv);
		}
		else if(type == 4 || type == 5)
		{
			// Type 4 reads both sides as date-times and type 5 reads them as dates; in both cases
			// tick counts decide the order.
			DateTimeValue v1 = type == 4 ? valueAccessor.getDateTime(l, (DateTimeValue)null) :
				valueAccessor.getDate(l, null);
			DateTimeValue v2 = type == 4 ? valueAccessor.getDateTime(r, (DateTimeValue)null) :
				valueAccessor.getDate(r, null);
			if(v1 == null || v2 == null)
			{
				return Boolean.FALSE;
			}
			long lv = v1.getTicks();
			long rv = v2.getTicks();
			return eq ? (lv >= rv) : (lv > rv);
		}
		return false;
	}

	/**
	 * Mirrors greaterThan with the inequalities reversed: SMALLER passes eq false and
	 * SMALLER_EQUAL passes eq true.
	 */
	private Object lessThan(Object l, Object r, boolean eq)
		 throws Exception
	{
		if(l == null || r == null)
		{
			return null;
		}

		int type = typeOf(l, r);

		if(type == 1)
		{
			String lv = valueAccessor.getString(l, "");
			String rv = valueAccessor.getString(r, "");

			if(!this.caseSensitive)
			{
				lv = StringUtils.foldCase(lv);
				rv = StringUtils.foldCase(rv);
			}
			return eq ? (lv.compareTo(rv) <= 0) : (lv.compareTo(rv) < 0);
		}
		else if(type == 2)
		{
			long lv = valueAccessor.getLong(l, 0L);
			long rv = valueAccessor.getLong(r, 0L);
			return eq ? (lv <= rv) : (lv < rv);
		}
		else if(type == 6)
		{
			BigDecimal lv = valueAccessor.getDecimal(l, new BigDecimal(0));
			BigDecimal rv = valueAccessor.getDecimal(r, new BigDecimal(0));
			return eq ? (lv.compareTo(rv) <= 0) : (lv.compareTo(rv) < 0);
		}
		else if(type == 7)
		{
			return 0;
		}
		else if(type == 3)
		{
			double lv = valueAccessor.getDouble(l, 0D);
			double rv = valueAccessor.getDouble(r, 0D);
			return eq ? (lv <= rv) : (lv < rv);
		}
		else if(type == 4 || type == 5)
		{
			DateTimeValue v1 = type == 4 ? valueAccessor.getDateTime(l, (DateTimeValue)null) :
				valueAccessor.getDate(l, null);
			DateTimeValue v2 = type == 4 ? valueAccessor.getDateTime(r, (DateTimeValue)null) :
				valueAccessor.getDate(r, null);
			if(v1 == null || v2 == null)
			{
				return Boolean.FALSE;
			}
			long lv = v1.getTicks();
			long rv = v2.getTicks();
			return eq ? (lv <= rv) : (lv < rv);
		}
		return false;
	}

	/**
	 * Tests for a substring only when typeOf gives the string type; any other type gives false.
	 */
	private boolean contains2(Object l, Object r)
		 throws Exception
	{
		int type = typeOf(l, r);
		if(type == 1)
		{
			String lv = valueAccessor.getString(l, "");
			String rv = valueAccessor.getString(r, "");
			if(this.caseSensitive)
			{
				return lv.contains(rv);
			}
			return StringUtils.foldCase(lv).contains(StringUtils.foldCase(rv));
		}
		return false;
	}

	/**
	 * Converts the right operand to a pattern with StringUtils.toLikePattern and matches the left
	 * string against it; non-string types give false.
	 */
	private boolean like(Object l, Object r)
		 throws Exception
	{
		int type = typeOf(l, r);
		if(type == 1)
		{
			String lv = valueAccessor.getString(l, "");
			String rv = valueAccessor.getString(r, "");
			if(this.caseSensitive)
			{
				return PatternMatcher.matches(lv, StringUtils.toLikePattern(rv));
			}
			return PatternMatcher.matchesIgnoreCase(lv, StringUtils.toLikePattern(rv));
		}
		return false;
	}

	/**
	 * Three-valued membership: it returns true at the first element equal to l, null when nothing
	 * matched but some comparison was unknown (a null element), and false otherwise. A right side
	 * that is not an Object[] gives false. Example: l = 3 against {1, null} gives null, and
	 * against {1, 3} gives true.
	 */
	private Object in(Object l, Object r)
		 throws Exception
	{
		if(l == null)
		{
			return null;
		}
		boolean flag = false;
		if(r instanceof Object[])
		{
			for(Object rr: (Object[])r)
			{
				Object eq = equalsValue(l, rr);
				if(eq == null)
				{
					flag = true;
				}
				else if(((Boolean)eq).booleanValue())
				{
					return true;
				}
			}
			if(flag)
			{
				return null;
			}
		}
		return false;
	}

	/**
	 * Complement of in: it returns false at the first equal element, null if nothing matched but
	 * one comparison was unknown, and true otherwise; a right side that is not an Object[] gives
	 * true.
	 */
	private Object notIn(Object l, Object r)
		 throws Exception
	{
		if(l == null)
		{
			return null;
		}
		boolean flag = false;
		if(r instanceof Object[])
		{
			for(Object rr: (Object[])r)
			{
				Object eq = equalsValue(l, rr);
				if(eq == null)
				{
					flag = true;
				}
				else if(((Boolean)eq).booleanValue())
				{
					return false;
				}
			}
			if(flag)
			{
				return null;
			}
		}
		else
		{
			return true;
		}
		return true;
	}

	/**
	 * IS against null is true only when l is null. IS against a Boolean compares both sides as
	 * booleans with false as the fallback, and any other right side gives false.
	 */
	private boolean is(Object l, Object r)
		 throws Exception
	{
		if(r == null)
		{
			return l == null;
		}
		if(r instanceof Boolean)
		{
			if(l == null)
			{
				return false;
			}
			boolean lv = valueAccessor.getBoolean(l, false);
			boolean rv = valueAccessor.getBoolean(r, false);

			return lv == rv;
		}
		return false;
	}
	
	/**
	 * Null-safe inequality: two nulls are not distinct, exactly one null is distinct, and two
	 * values use the negated equality result.
	 */
	private Object distinctFrom(Object l, Object r)
		 throws Exception
	{
		if(l == null && r == null)
		{
			return Boolean.FALSE;
		}
		if(l != null && r != null)
		{
			Object eq = equalsValue(l, r);
			if(eq instanceof Boolean)
			{
				return !((Boolean)eq).booleanValue();
			}
			return eq;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, exactly one null is unequal, and otherwise the
	 * result is whatever equalsValue returns.
	 */
	private Object notDistinctFrom(Object l, Object r)
	throws Exception
	{
		if(l == null && r == null)
		{
			return Boolean.TRUE;
		}
		if(l != null && r != null)
		{
			return equalsValue(l, r);
		}
		return Boolean.FALSE;
	}
}
