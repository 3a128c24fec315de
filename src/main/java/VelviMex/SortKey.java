package VelviMex;

/**
 * The ORDER BY values of one row, each with its direction. Nulls sort first in ascending order
 * and last in descending order, unless the item's NULLS FIRST or NULLS LAST says otherwise.
 */
class SortKey implements ContextKey, java.io.Serializable
{
	private final Object[] values;
	private final boolean[] descending;
	private final boolean[] nullsFirst;

	public SortKey(Object[] values, boolean[] descending)
	{
		this(values, descending, null);
	}

	/** nullsFirst: for each value, whether a null sorts before the others (null: as the direction says). */
	public SortKey(Object[] values, boolean[] descending, boolean[] nullsFirst)
	{
		this.values = values;
		this.descending = descending;
		this.nullsFirst = nullsFirst;
	}

	public Object[] getValues()
	{
		return values;
	}

	/** Negative, zero or positive as this key sorts before, with or after the other; a null key sorts first. */
	public int compareKeys(SortKey other, ConnectionContext context)
	{
		if (other == null)
			return 1;
		// The other key needs at least values.length values. The first position that differs
		// decides.
		for (int k = 0; k < values.length; k++)
		{
			Object a = values[k];
			Object b = other.values[k];
			int c;
			if (a == null || b == null)
			{
				// Without nullsFirst, nulls go first when ascending and last when descending.
				boolean first = nullsFirst == null ? !descending[k] : nullsFirst[k];
				// Two nulls tie. Otherwise the null side sorts first when first is true. Example:
				// ascending, a null, b 5 gives -1.
				c = a == b ? 0 : (a == null) == first ? -1 : 1;
			}
			else
				c = descending[k] ? -ValueComparer.compareTo(a, b) : ValueComparer.compareTo(a, b);
			if (c != 0)
				return c;
		}
		return 0;
	}

	@Override
	public int compareWith(ContextKey other, ConnectionContext context)
	{
		// Only SortKeys can be compared; any other ContextKey fails the cast.
		return compareKeys((SortKey) other, context);
	}
}
