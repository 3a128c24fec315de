package VelviMex;

import java.util.ArrayList;

/**
 * An ordered list of terms with the list's ordinal.
 */
public abstract class AbstractTermList extends ArrayList<Term>
{
	/**
	 * Fixed at construction; adding or removing terms never changes it.
	 */
	private final int ordinal;

	protected AbstractTermList(int ordinal)
	{
		this.ordinal = ordinal;
	}

	public int getOrdinal()
	{
		return ordinal;
	}

	public void addTerm(Term term)
	{
		add(term);
	}

	public Term getTerm(int index)
	{
		return get(index);
	}
}
