package VelviMex;

/**
 * A function that the session context has translated from a function call: it is invoked with
 * the evaluated arguments of each row.
 */
interface CompiledStatement
{
	/** Computes the function value from the evaluated arguments. */
	Object invoke(QueryContext context, Object[] args) throws Exception;

	/** The SQL type of the result; -99 means it comes from the column or the arguments. */
	int resolveType(Object[] args);

	/** True when the value is read from the result-set column of the call, not computed. */
	boolean usesResultSetColumn();

	/** True when a result type of -99 is taken from the first typed argument. */
	boolean inheritsArgumentType();

	/** True when the value depends only on the arguments, so constant arguments can be folded. */
	boolean isPreEvaluable();

	boolean hasErrors();

	/** "EXPR" for a scalar function, "AGGREGATE" for an aggregate. */
	String getKind();
}
