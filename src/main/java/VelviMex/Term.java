package VelviMex;

/**
 * A term of a query: a value, column, table or list of terms, ordered against other terms.
 */
public interface Term
{
	boolean isNull();

	/** Negative, zero or positive as this term sorts before, with or after the other. */
	int compare(Term other, PrepareContext context);

	int getTermType();
}
