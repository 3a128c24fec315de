package VelviMex;

/**
 * The ORDER BY values of one row, each with its direction. Nulls sort first in ascending order
 * and last in descending order.
 */
class SortKey implements ContextKey, java.io.Serializable
{
	private final Object[] values;
	private final boolean[] descending;

	public SortKey(Object[] values, boolean[] descending)
	{
		this.values = values;
		this.descending = descending;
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
		for (int k = 0; k < values.length; k++)
		{
			Object a = values[k];
			Object b = other.values[k];
			int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : ValueComparer.compareTo(a, b);
			if (descending[k])
				c = -c;
			if (c != 0)
				return c;
		}
		return 0;
	}

	@Override
	public int compareWith(ContextKey other, ConnectionContext context)
	{
		return compareKeys((SortKey) other, context);
	}
}
