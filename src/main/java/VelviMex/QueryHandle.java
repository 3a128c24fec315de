package VelviMex;

/**
 * Gives the statement a query context runs.
 */
public interface QueryHandle
{
	/**
	 * Returns the statement as a Query, giving access to its block and mutation type.
	 */
	Query getQuery();
}
