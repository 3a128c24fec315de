package VelviMex;

/**
 * A term made of an ordered list of terms.
 */
public interface TermList extends Term
{
	void addTerm(Term term);

	Term getTerm(int index);

	/** The list's ordinal, which orders lists whose terms compare equal. */
	int getOrdinal();
}
