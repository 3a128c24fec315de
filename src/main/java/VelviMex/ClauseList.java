package VelviMex;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of clause items (select items, arguments, ORDER BY items, ...).
 */
class ClauseList<T> extends ArrayList<T>
{
	public ClauseList()
	{
	}

	public ClauseList(Collection<? extends T> items)
	{
		super(items);
	}

	/** A copy of the list (the items are shared), or an empty list for null. */
	@SuppressWarnings("unchecked")
	static <T> ClauseList<T> copyOf(Collection<? extends T> items)
	{
		// A null source gives an empty list, so the result can be iterated without a null check.
		return items == null ? new ClauseList<T>() : new ClauseList<T>(items);
	}

	/** The items as SQL text separated by ", ". */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		for (T item : this)
		{
			// The separator goes before every item but the first, so an item whose text is empty
			// adds none before the next.
			if (buf.length() > 0)
				buf.append(", ");
			// Non-expression items use String.valueOf, so a null item prints as "null".
			buf.append(item instanceof Expression ? ((Expression) item).toItemString() : String.valueOf(item));
		}
		return buf.toString();
	}
}
