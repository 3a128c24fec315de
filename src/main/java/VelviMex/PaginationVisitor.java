package VelviMex;

/**
 * A step of a paged read: applyState puts the paging state into the next request's context,
 * captureState takes it from the response just read.
 */
public interface PaginationVisitor
{
	/**
	 * Called before the request goes out.
	 */
	void applyState(PageContext pageContext) throws BaseException;

	void captureState(ExecutionContext executionContext) throws BaseException;
}
