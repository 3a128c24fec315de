package VelviMex;

import java.util.HashSet;

/**
 * Terms looked up by the terms' own equality (equals and hashCode), not by compare.
 */
class TermIndex
{
	private final HashSet<Term> terms = new HashSet<Term>();

	/** An index for terms of the type, compared under the context. */
	TermIndex(int termType, PrepareContext context)
	{
	}

	/**
	 * A term already present by equals is not added again.
	 */
	void add(Term term)
	{
		terms.add(term);
	}

	boolean containsKey(Term term)
	{
		return terms.contains(term);
	}
}
