package VelviMex;

import java.util.ArrayList;

/**
 * JsonPaginationReader extends JsonReaderBase to track pagination sub-arrays.
 * It adds Pagination_Depth and Is_Empty_Row values.
 */
public class JsonPaginationReader extends JsonReaderBase {

    private final String baseNodePath;
    private boolean atEmptyRowPath = false;
    private boolean rowEmpty = true;
    private boolean paginationActive = true;
    private int pageDepth = 0;
    private String currentPagePath = null;
    private final ArrayList<ArrayList<String>> pageGroups;
    private boolean depthWritten = false;

    /**
     * Creates a JsonPaginationReader.
     *
     * @param ctx       the operation context
     * @param pagePaths the list of pagination sub-array paths, or null/empty to use the base path alone
     * @param basePath  the base node path
     */
    public JsonPaginationReader(OperationContext ctx, ArrayList<String> pagePaths, String basePath)
            throws ProtocolException {
        super(ctx);
        this.baseNodePath = basePath;
        // Groups are built once from the constructor arguments; pageDepth indexes them.
        this.pageGroups = buildPageGroups(pagePaths, basePath);
    }

    /**
     * @param name The name of the JSON member.
     */
    @Override
    public void startElement(String name) {
        super.startElement(name);
        trackPageStart();
        // Entering an array element at the base path begins a row that is assumed empty.
        if (inArrayElement && JsonPaths.matches(elementPath.toString(), baseNodePath)) {
            atEmptyRowPath = true;
        } else if (atEmptyRowPath && rowEmpty && JsonPaths.matches(output.getPath(), baseNodePath)) {
            rowEmpty = false;
        }
    }

    private void trackPageStart() {
        if (!paginationActive) {
            return;
        }
        // Once the depth has used up every group, no deeper pages are tracked.
        if (pageDepth >= pageGroups.size()) {
            return;
        }
        // Only a member whose parent token is "[" can begin a page.
        int parentIdx = tokenStack.size() - 2;
        if (parentIdx < 0) {
            return;
        }

        String parentToken = tokenStack.get(parentIdx);
        if (parentToken != null
                && parentToken.equals("[")) {
            String currentPath = output.getPath();
            ArrayList<String> groupPaths = pageGroups.get(pageDepth);
            for (int i = 0; i < groupPaths.size(); i++) {
                String groupPath = groupPaths.get(i);
                if (JsonPaths.matches(currentPath, groupPath)) {
                    // The depth goes up at most once for each member because of the break.
                    pageDepth++;
                    currentPagePath = groupPath;
                    depthWritten = false;
                    break;
                }
            }
        }
    }

    /**
     * @param name The name of the JSON member.
     */
    @Override
    public void endElement(String name) {
        super.endElement(name);
        writePaginationDepth();
        trackPageEnd();
        // Is_Empty_Row is written when the row ends; the flags then reset for the next row.
        if (atEmptyRowPath && JsonPaths.matches(output.getPath(), baseNodePath)) {
            try {
                output.addValue(baseNodePath + "/" + "Is_Empty_Row",
                        "Is_Empty_Row", StringUtils.fromBoolean(rowEmpty));
            } catch (ProtocolException e) {
                // Errors are stored rather than thrown, because element callbacks cannot throw.
                pendingError = e;
            }
            atEmptyRowPath = false;
            rowEmpty = true;
        }
    }

    private void trackPageEnd() {
        if (!paginationActive || pageDepth == 0) {
            return;
        }
        // Only the end of the page's own array leaves the page, so the next page at that level is entered again.
        if (!tokenStack.get(tokenStack.size() - 1).equals("[")) {
            return;
        }
        ArrayList<String> groupPaths = pageGroups.get(pageDepth - 1);
        for (int i = 0; i < groupPaths.size(); i++) {
            if (JsonPaths.matches(output.getPath(), groupPaths.get(i))) {
                pageDepth--;
                break;
            }
        }
    }

    private void writePaginationDepth() {
        if (!paginationActive) {
            return;
        }
        // Pagination_Depth is written at most once for each page entered.
        if (depthWritten) {
            return;
        }
        // Nothing is written before the first page has been entered.
        if (pageDepth - 1 < 0) {
            return;
        }
        if (JsonPaths.matches(output.getPath(), currentPagePath)) {
            try {
                output.addValue(output.getPath() + "/" + "Pagination_Depth",
                        "Pagination_Depth", StringUtils.fromInt(pageDepth));
            } catch (ProtocolException e) {
                pendingError = e;
            }
            depthWritten = true;
        }
    }

    /**
     * Builds the page groups from the pagination paths and the base node path: group i holds the prefixes of the
     * base path that lie at or below the i-th pagination path. Without pagination paths there is one group holding
     * the base path.
     */
    private static ArrayList<ArrayList<String>> buildPageGroups(ArrayList<String> pagePaths, String basePath) {
        if (pagePaths == null || pagePaths.isEmpty()) {
            ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
            ArrayList<String> group = new ArrayList<String>();
            group.add(basePath);
            groups.add(group);
            return groups;
        }
        int pageCount = pagePaths.size();
        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < pageCount; i++) {
            groups.add(new ArrayList<String>());
        }
        // Nodes before index 2 are taken as already covered by the "/json/data" prefix.
        String[] pathNodes = StringUtils.split(basePath, true, "/");
        StringBuilder pathBuilder = new StringBuilder("/json/data");
        int currentPageIndex = 0;
        String currentPageRoot = "/json/data/" + pagePaths.get(0);
        String nextPageRoot = pageCount > 1 ? "/json/data/" + pagePaths.get(1) : null;

        for (int i = 2; i < pathNodes.length; i++) {
            pathBuilder.append("/").append(pathNodes[i]);
            String path = pathBuilder.toString();
            // Moving into the next page root moves every later prefix into the next group.
            if (nextPageRoot != null && JsonPaths.matches(path, nextPageRoot)) {
                currentPageIndex++;
                currentPageRoot = nextPageRoot;
                nextPageRoot = (currentPageIndex + 1 < pageCount)
                        ? "/json/data/" + pagePaths.get(currentPageIndex + 1)
                        : null;
            }
            // Only prefixes at or under the current page root are kept, so prefixes above the
            // first page root belong to no group.
            if (JsonPaths.matches(path, currentPageRoot) || path.startsWith(currentPageRoot + "/")) {
                groups.get(currentPageIndex).add(path);
            }
        }
        return groups;
    }
}
