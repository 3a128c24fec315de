/*
 * Wraps another pagination visitor and carries a next-page token between executions. captureState
 * reads the token for the configured page from the execution result, falling back to earlier
 * pages, before delegating. applyState caches the token and its page number in the page context,
 * then delegates. The token and page found are kept in fields between calls.
 */
package VelviMex;

public class PaginationTokenHandler implements PaginationVisitor {
    private final PaginationVisitor delegate;
    private final int pageNumber;
    private int currentPage;
    private String nextPageToken;

    public PaginationTokenHandler(PaginationVisitor paginationVisitor, int pageNumber) {
        this.delegate = paginationVisitor;
        this.pageNumber = pageNumber;
    }

    @Override
    public void applyState(PageContext pageContext) throws BaseException {
        PaginationState.cachePageToken(pageContext, this.nextPageToken, Integer.valueOf(this.currentPage));
        this.delegate.applyState(pageContext);
    }

    @Override
    public void captureState(ExecutionContext executionContext) throws BaseException {
        restorePaginationState(executionContext.getResult(), this.pageNumber);
        this.delegate.captureState(executionContext);
    }

    // Walks back from the given page until a page with a next page token is found
    private void restorePaginationState(JsonObject jsonObject, int page) throws BaseException {
        String str = "continuePagination_" + page;
        // A page counts when its continuePagination flag is absent or reads as true; with page 3
        // flagged false and nextPageToken_2 set, page 2's token is taken.
        if ((jsonObject.count(str) == 0 || StringUtil.toBoolean(jsonObject.getString(str), false)) ? true : false) {
            String token = jsonObject.getString("nextPageToken_" + page);
            if (!StringUtil.isNullOrEmpty(token)) {
                this.nextPageToken = token;
                this.currentPage = page;
            }
        }
        if (StringUtil.isNullOrEmpty(this.nextPageToken) && page > 1) {
            restorePaginationState(jsonObject, page - 1);
        }
    }
}
