package VelviMex;

/**
 * Contract for components that know how to execute a query.
 */
public interface QueryExecutor {
	/**
	 * Runs the query and returns the result produced by execution.
	 *
	 * @param context shared execution context for the current statement
	 * @param options execution options
	 * @return the execution result
	 * @throws Exception if query execution fails
	 */
    Object execute(AbstractSessionContext context, ExecutionOptions options) throws Exception;

	/**
	 * Prepares the resources required by the query.
	 *
	 * @param context shared execution context for the current statement
	 * @return a handle that tracks prepared resources
	 * @throws Exception if preparation fails
	 */
    ResultHandle prepare(AbstractSessionContext context) throws Exception;

	/**
	 * Creates the compiled statement for the query.
	 *
	 * @param context shared execution context for the current statement
	 * @return the compiled statement
	 * @throws Exception if planning fails
	 */
    CompiledStatement plan(AbstractSessionContext context) throws Exception;

	/**
	 * Indicates whether this executor is ready to run a query.
	 *
	 * @return {@code true} when the executor is ready
	 * @throws Exception if readiness cannot be determined
	 */
    boolean isReady() throws Exception;

	/**
	 * Indicates whether the value is a column of the result; hidden helper columns say false.
	 *
	 * @return {@code true} when the column is shown
	 */
    default boolean isVisible() {
        return true;
    }

	/**
	 * The result type under the name functions that type themselves read their arguments with
	 * (ModFunction).
	 */
    default ResultInfo getResultInfo(EvalContext env) throws Exception {
        return ResultInfo.of(prepare(env));
    }
}
