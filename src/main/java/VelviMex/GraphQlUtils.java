/*
 * Static helpers that build JSON request bodies for GraphQL queries and set up readers for their
 * JSON responses. A JsonPaginationReader gets its root, node and column paths from the builder's
 * paths, prefixed with /json/data/. Page tokens are kept per depth in a Hashtable in the state
 * store under PaginationDepthToPageTokens, with the latest depth under PaginationDepth.
 * cachePageToken writes both of these, and getPageTokenMap creates the map on first use. Other
 * helpers parse single-quoted JSON path text into a ValueMap, drop inline fragment segments from
 * paths and collect clause objects per ClauseKind.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class GraphQlUtils {

	public static String buildQuery(String query) throws ProtocolException {
		return buildOperationQuery(query, null);
	}

	public static String buildOperationQuery(String query, String operationName)
			throws ProtocolException {
		JsonWriter w = new JsonWriter();
		// Query text goes in as a string-formatted member of the root object; operationName is
		// added only when non-empty, so a null or empty name leaves it out of the body.
		w.write("/json/query", query, JsonFormat.STRING);
		if (!StringUtil.isNullOrEmpty(operationName)) {
			w.write("/json/operationName", operationName, JsonFormat.STRING);
		}
		return w.toString();
	}

	public static void cachePageToken(QueryContext2 context, String pageToken,
			Integer pageDepth) throws ProtocolException {
		if (StringUtil.isNullOrEmpty(pageToken)) {
			return;
		}

		// Pagination is not used when a required function plan appears in a
		// query that has no select items.
		boolean canUsePagination = true;
		QueryBlock block = context.getQuery().getRootBlock();
		QueryPlanner planner = context.getEngine().createPlanner(block);
		// True only for a SelectBlock with at least one select item; any other block kind counts
		// as having none.
		boolean trySelectFirst = block instanceof SelectBlock == false ? false
				: ((SelectBlock) block).getSelectItems().size() > 0 ? true
						: false;
		// Each function call in the block is planned; one required plan in a block without select
		// items turns pagination off, and a call whose planning throws leaves the flag as it was.
		for (Expression2 e : block.getExpressions()) {
			if (e instanceof FunctionCall) {
				try {
					FunctionPlan plan = planner.plan((FunctionCall) e, false);
					if (plan.isRequired() && !trySelectFirst) {
						canUsePagination = false;
					}
				} catch (Exception e1) {
				}
			}
		}

		if (canUsePagination) {
			StateStore state = context.getState();

			// The token is stored before pruning, so the entry at pageDepth itself is kept; these
			// edits act on the map instance getPageTokenMap returns, with no setValue after them.
			Hashtable<Integer, String> map = getPageTokenMap(state);
			map.put(pageDepth, pageToken);
			// A missing or unparseable PaginationDepth reads as -1, so pruning is skipped on the
			// first cached token for any depth of 0 or more.
			int largestDepth = StringUtil.parseIntOrDefault(
					(String) Names.getValue(state, "PaginationDepth"), -1);
			// Drop page tokens deeper than the current depth
			if (largestDepth > pageDepth) {
				// Example: stored depth 3 with tokens at depths 1, 2 and 3, then a call at depth 1
				// with token x, leaves only {1: x} and sets PaginationDepth to 1.
				ArrayList<Integer> list = new ArrayList<Integer>();
				// Keys are gathered first and removed in a second loop, so the map isn't changed
				// while its key enumeration is being walked.
				for (Enumeration<Integer> e = map.keys(); e.hasMoreElements();) {
					Integer i = e.nextElement();
					if (i > pageDepth) {
						list.add(i);
					}
				}
				for (Integer i : list) {
					map.remove(i);
				}
			}
			Names.setValue(state, "PaginationDepth",
					StringUtil.toText(pageDepth));
			context.getTrace().add(pageDepth + ":" + pageToken);
		}
	}

	public static Hashtable<Integer, String> getPageTokenMap(StateStore state)
			throws ProtocolException {
		// Without a state store, a fresh empty map is returned and nothing is stored, so tokens
		// put into it are not kept after the call.
		if (state == null) {
			return new Hashtable<Integer, String>();
		}
		// Check if the page token map is already stored
		@SuppressWarnings("unchecked")
		Hashtable<Integer, String> map = (Hashtable<Integer, String>) Names
				.getValue(state, "PaginationDepthToPageTokens");
		if (map == null) {
			map = new Hashtable<Integer, String>();
			Names.setValue(state, "PaginationDepthToPageTokens", map);
		}
		return map;
	}

	public static void addToMap(Hashtable<ClauseKind, List<Object>> map,
			ClauseKind key, Object object) {
		if (object == null) {
			return;
		}
		List<Object> list = map.get(key);
		// The list is created on first use and put back each time, which also stores a newly
		// created list.
		if (list == null) {
			list = new ArrayList<Object>();
		}
		list.add(object);
		map.put(key, list);
	}

	public static void addAllToMap(Hashtable<ClauseKind, List<Object>> map,
			ClauseKind key, ArrayList<Object> list2) {
		if (list2.size() == 0) {
			return;
		}
		List<Object> list = map.get(key);
		if (list == null) {
			list = new ArrayList<Object>();
		}
		list.addAll(list2);
		map.put(key, list);
	}

	public static Hashtable prefixKeys(String prefix,
			Hashtable<String, String> map) {
		// Builds a new map and leaves the input untouched; for example, the prefix /json/data/
		// turns the key user/name into /json/data/user/name with the same value.
		Hashtable newMap = new Hashtable<String, String>();
		for (Enumeration<String> e = map.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			newMap.put(prefix + key, map.get(key));
		}
		return newMap;
	}

	public static ArrayList<String> prefixAll(String prefix,
			ArrayList<String> list) {
		ArrayList<String> results = new ArrayList<String>(list.size());
		for (String value : list) {
			results.add(prefix + value);
		}
		return results;
	}

	public static ValueMap parseJsonPath(String path) throws ProtocolException {
		// Single quotes become double quotes before parsing, so text like {'a':'b'} is accepted;
		// quotes inside values are replaced too.
		path = StringUtil.replace(path, "'", "\"");
		OperationContext context = new ContextFactory().create();
		JsonPathParser parser = new JsonPathParser(context);
		// Parsing is strict, case-sensitive, untrimmed, skips empty parts and splits on dots under
		// a /json root; only the first parse result is returned.
		parser.setStrict(true);
		parser.setIgnoreCase(false);
		parser.setTrim(false);
		parser.setSkipEmpty(true);
		parser.setSeparator('.');
		parser.addRoot(null, "/json", true);
		parser.parse(path);
		return (ValueMap) parser.getResults().get(0);
	}

	public static ValueMap parsePossiblePaths(SelectFields fields)
			throws ProtocolException {
		String text = fields.getValue("other:possiblePaths");
		if (StringUtil.isNullOrEmpty(text)) {
			throw ExceptionFactory.create(new ErrorInfo2(
					"The 'other:possiblePaths' table info is not specified."));
		}
		return parseJsonPath(text);
	}

	public static String stripInlineFragments(String text) {
		if (StringUtil.isNullOrEmpty(text)) {
			return text;
		}
		// Segments that begin with '... on ' are dropped and the rest are rejoined with '/', so
		// a/... on User/name becomes a/name.
		String[] parts = StringUtil.split(text, true, "/", true);
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (!part.startsWith("... on ")) {
				if (sb.length() > 0) {
					sb.append("/");
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public static JsonPaginationReader createResponseReader(
			OperationContext c, ResponseFormat format,
			BaseQueryBuilder builder, ResultFilter filter)
			throws ProtocolException {
		return createResponseReader(c, format, builder, filter, null);
	}

	public static JsonPaginationReader createResponseReader(
			OperationContext c, ResponseFormat format,
			BaseQueryBuilder builder, ResultFilter filter,
			String[] requiredPaths) throws ProtocolException {
		JsonPaginationReader r;
		// With a builder, the reader is rooted at /json/data or /json/data/<root array> and takes
		// the builder's pagination, node and column paths; for example, a root array named users
		// gives /json/data/users.
		if (builder != null) {
			String rootArray = builder.getRootArrayPath();
			String rootPath = StringUtil.isNullOrEmpty(rootArray) ? "/json/data"
					: "/json/data/" + rootArray;
			r = new JsonPaginationReader(c, builder.getPaginationPaths(),
					rootPath);
			ArrayList<String> paths = prefixAll("/json/data/",
					builder.getNodePaths());
			// Required paths are added as given, without the /json/data/ prefix that the node
			// paths get.
			if (requiredPaths != null && requiredPaths.length > 0) {
				StringUtil.addAll(paths, requiredPaths);
			}
			r.addPaths(paths);
			r.setColumnMap(prefixKeys("/json/data/",
					builder.getColumnPaths()));
		} else {
			r = new JsonPaginationReader(c, null, "/json");
			r.setRootPath("/json");
		}
		r.setOptions(JsonPaginationReader.DEFAULT_OPTIONS);
		r.setFormat(format);
		if (filter != null) {
			r.setFilter(filter);
		}
		return r;
	}

	public static String[] splitFirstSegment(String path) {
		String[] parts = StringUtil.splitPlain(path, "/");
		String first = parts[0];
		String second = StringUtil.join("/", parts, 1, parts.length - 1);
		return new String[] { first, second };
	}
	/** The page token per depth (see getPageTokenMap); SessionContext is the state store. */
	public static Hashtable<Integer, String> getPageSizeArgumentNames(SessionContext context)
			throws ProtocolException {
		return getPageTokenMap(context);
	}

	public static void addClause(Hashtable<ClauseKind, List<Object>> map, ClauseKind key, Object object) {
		addToMap(map, key, object);
	}

	/** A list adds its items (none for an empty list). */
	public static void addClause(Hashtable<ClauseKind, List<Object>> map, ClauseKind key, ArrayList<Object> list) {
		addAllToMap(map, key, list);
	}

	/** The record of a JSON text such as a table's other:possiblePaths, keyed by dotted paths. */
	public static ValueMap parse(String text) throws ProtocolException {
		return parseJsonPath(text);
	}

	public static ValueMap parseValueMap(String path) throws ProtocolException {
		// Same parse as parseJsonPath, including the quote replacement.
		return parseJsonPath(path);
	}

	public static ValueMap getPathInfo(SelectFields fields) throws ProtocolException {
		return parsePossiblePaths(fields);
	}

	/** Example: "//a//b/" becomes "a/b", as GraphQLQueryBuilder writes its paths. */
	public static String canonicalPath(String path) {
		return GraphQLQueryBuilder.normalizePath(path);
	}
}
