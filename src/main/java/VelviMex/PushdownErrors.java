package VelviMex;

/**
 * Errors of the pushdown analysis.
 */
class PushdownErrors
{
	/**
	 * The error of a statement the source cannot run as a whole: for a count, the source counts
	 * only the rows it filters, so the count must be pushed with all its criteria.
	 */
	public static Exception create(boolean count)
	{
		String message = count ? "The COUNT cannot be evaluated server-side together with the criteria, order or limit of this statement. Simplify the statement."
			: "The statement cannot be evaluated server-side. Simplify the statement.";
		// Both messages carry code 393220; only the text tells the count case apart.
		return ExceptionFactory.fromError(new ErrorInfo2.ErrorMessageBuilder().message(message).code(393220).build());
	}
}
