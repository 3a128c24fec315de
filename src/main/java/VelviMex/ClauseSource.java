package VelviMex;

/**
 * Supplies the column list of a query block (e.g. the columns a statement on the table reads).
 */
interface ClauseSource
{
	/**
	 * Any exception of the source passes through to the caller.
	 */
	ClauseList<Expression2> resolve(QueryExecutionContext context, ApiClient source, QueryBlock block) throws Exception;

	/** The column list of the block; a source with fixed columns for some tables answers here first. */
	default ClauseList<Expression2> listEntries(QueryExecutionContext context, ApiClient source, QueryBlock block) throws Exception
	{
		return resolve(context, source, block);
	}
}
