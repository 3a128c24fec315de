/*
 * Turns a SQL statement on one table into a GraphQL query, either paged, with variables and a
 * cursor per connection depth, or as a bulk query whose arguments are written into the query text
 * and whose path comes from the table's other:bulkQueryXPath attribute. buildQuery sets the
 * per-table flags before calling super.buildQuery, and the overridden BaseQueryBuilder hooks read
 * them. In bulk mode collectNodePaths fills edgePaths and pathsByIndex, and enableBulkQuery fills
 * depthMapping. collectEdgeArguments uses edgePaths and depthMapping to pick the id column of each
 * nested connection, which choosePathForDepth and addColumn read, while mapColumnPath keys columns
 * through pathsByIndex. A statement that only counts rows is recognised by findCountQuery and
 * answered by selecting the count instead of the rows.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class QueryBuilder extends BaseQueryBuilder {
	
	/**
	 * Set in loadPaths to true when a filter compiler exists and every criterion column has an
	 * other:argumentType. When true, newCriteriaBuilder picks BulkQueryFilter.
	 */
	private boolean resolvedPath = false;
	/**
	 * The number of ORDER BY items the query took over; includeOrderBy accepts only the first.
	 */
	private int sortCount = 0;
	/**
	 * Stays false when the page has no query context; otherwise true unless the session carries
	 * ExecutedFromTopOfChain.
	 */
	private boolean topOfChain = false;
	
	private final boolean useBulkApi;
	/**
	 * In bulk mode, the first id column found on an edge path, keyed by its depth.
	 */
	private final Hashtable<Integer, ColumnDefinition2> firstEdgeArgs = new Hashtable();
	/**
	 * The same id columns keyed by the 1-based position in edgePaths of the innermost edge path
	 * that prefixes their path.
	 */
	private final Hashtable<Integer, ColumnDefinition2> lastEdgeArgs = new Hashtable();
	/**
	 * Id columns whose edge is not the innermost one; addColumn adds only their path for these.
	 */
	private final List<ColumnDefinition2> edgeArgs = new ArrayList<>();
	/**
	 * In bulk mode, the path up to each edges/node pair, outermost first.
	 */
	private final List<String> edgePaths = new ArrayList<>();
	/**
	 * The path below the latest edge node, keyed by token depth; mapColumnPath builds column keys
	 * from it.
	 */
	private final Hashtable<Integer, String> pathsByIndex = new Hashtable();
	/**
	 * Maps a depth counted in the table's declared path to the matching depth in the bulk query
	 * path.
	 */
	private final Hashtable<Integer, Integer> depthMapping = new Hashtable();
	/**
	 * Item 0 is the root path for a count, item 1 allows a count with a WHERE clause and item 2
	 * turns on the limit argument; getListItem reads each item.
	 */
	private final String countQueryConfig;
	
	/**
	 * Non-null only when findCountQuery found a plain count; collectSelectItems then selects the
	 * count instead of rows, and includeOrderBy refuses every sort.
	 */
	private FunctionCall countQuery;
	private boolean hasFixedLimit;
	private boolean simpleQuery;
	private boolean metafieldsQuery;
	private boolean collectionProducts;
	private boolean segmentMembersQuery;
	private FilterCompiler connection;
	private ChainContext chainContext;
	private boolean schemaOnly;

	public QueryBuilder(PageContext pageContext) throws ProtocolException {
		super(pageContext);
		QueryContext3 queryContext = pageContext.getQueryContext();
		if (queryContext != null) {
			chainContext = queryContext.getSession();
			topOfChain = chainContext == null || chainContext.getProperty("ExecutedFromTopOfChain") == null;
		}
		useBulkApi = settings.getBoolean("UseBulkApi", false);
		// a bulk query takes no variables: its arguments are written into the query
		setUseVariables(!useBulkApi);
		countQueryConfig = extraInfo.getAttribute("other:countQueryConfig");
		// Tables listed in segmentFilterTables map their columns without the column alias.
		useColumnAlias = !StringUtil.inList(ShopifyTableGenerator.segmentFilterTables, extraInfo.getTableName(), true);
	}
	
	/**
	 * A fixed-limit table always gets 250. Otherwise the base is 1000 for CustomerSegmentMembers
	 * and 250 for the rest, and when a selection exists the complexity calculator lowers it to fit
	 * MaxPointsPerCall, which defaults to 50.
	 */
	@Override
	public int getPageSizeLimit() throws ProtocolException {
		int maxPoints = settings.getInt("MaxPointsPerCall", 50);
		if (hasFixedLimit)
			return 250;
		int pageSize = StringUtil.isEqual("CustomerSegmentMembers", extraInfo.getTableName()) ? 1000 : 250;
		if (query.getSelection() != null) {
			QueryComplexityCalculator points = new QueryComplexityCalculator(query, parseFieldCosts(extraInfo));
			return points.computeLimit(maxPoints, pageSize);
		}
		return pageSize;
	}
	
	/**
	 * Bulk queries are not paged, so they get no page arguments. A LIMIT below the page size is
	 * sent as the page size, and the cursor and hasNextPage are then left out, because one page
	 * holds every row. For example, LIMIT 10 against 250 sends first = 10.
	 */
	@Override
	public void addPaginationPath(String path, int depth, String token, String key) throws ProtocolException {
		if (useBulkApi)
			return;
		int pageSize = pageSizesByDepth.get(depth);
		int limit = ((SelectNode) statement).getLimit() == null ? -1 : ((SelectNode) statement).getLimit();
		if (limit > -1 && limit < pageSize) {
			pageSize = limit;
		} else {
			query.addPath(path + "/edges/cursor");
			query.addPath(path + "/pageInfo/hasNextPage");
			// The cursor and hasNextPage come back as the columns nextPageToken_<depth> and
			// continuePagination_<depth>.
			columnPaths.put(key + "/edges/cursor", "nextPageToken_" + depth);
			columnPaths.put(key + "/pageInfo/hasNextPage", "continuePagination_" + depth);
		}
		String firstName, afterName;
		int size = paginationPathsByDepth.size();
		// With several paged depths the variable names carry the depth, and every depth below the
		// deepest fetches one item per page. With two depths, depth 1 gets first_1 = 1 and depth 2
		// keeps its size.
		if (size > 1) {
			if (depth < size)
				pageSize = 1;
			firstName = "first_" + depth;
			afterName = "after_" + depth;
		} else {
			firstName = "first";
			afterName = "after";
		}
		// The first page has no token, so it gets no after argument.
		if (!StringUtil.isEmpty(token)) {
			addVariableArgument(path, afterName,
					JsonFormat.STRING, "after", "String", token);
		}
		addVariableArgument(path, firstName,
				JsonFormat.INT, "first", "Int", StringUtil.fromInt(pageSize));
	}
	
	/**
	 * Sorting by a column with other:orderBy becomes the sortKey argument, plus reverse = true for
	 * DESC, on the connection at the column's other:depth or, by default, the deepest one. Returns
	 * true when the query or the join planner takes over the sort.
	 */
	@Override
	public boolean includeOrderBy(OrderItem item) throws ProtocolException {
		if (sortCount != 0 || countQuery != null)
			return false;
		String name = item.getColumnName();
		ColumnDefinition2 column = ConnectionUtil.findColumn(name, columns);
		boolean requiresPref = !StringUtil.isEmpty(column.getAttribute("other:orderBy"));
		// In bulk mode a sort on the child's copy of a parent column, such as OrderUpdatedAt on
		// OrderLineItems, uses the parent's column (Orders.UpdatedAt) and its sort key.
		if (useBulkApi && !requiresPref) {
			ColumnDefinition2[] identifiers = buildOrderArgs(true);
			if (identifiers != null && StringUtil.isEqual(identifiers[0].getName(), name)) {
				column = identifiers[1];
				requiresPref = !StringUtil.isEmpty(column.getAttribute("other:orderBy"));
			}
		}
		if (requiresPref) {
			String kind = column.getAttribute("other:orderByArgumentType");
			String value = column.getAttribute("other:orderBy");
			int depth = StringUtil.parseInt(extraInfo.getAttribute("other:depth"), this.depthToPaginationPath.size());
			addVariableArgument(this.depthToPaginationPath.get(depth),
				"sortKey", JsonFormat.STRING, "sortKey", kind, value);
			if (item.getDirection() == SortDirection.Desc) {
				addVariableArgument(this.depthToPaginationPath.get(depth),
					"reverse", JsonFormat.BOOLEAN, "reverse", "Boolean", "true");
			}
			sortCount++;
			return true;
		} else if (topOfChain && statement instanceof JoinNode) {
			ShopifyQueryPlanner planner = new ShopifyQueryPlanner(this.settings, null);
			ArrayList joins = planner.collectJoins((JoinNode) statement, statement.getSource());
			boolean updated = planner.tryOptimizeOrder((JoinNode) statement, joins, false);
			if (updated) {
				sortCount++;
				return true;
			}
		}
		return false;
	}

	/**
	 * Discount app tables count as having criteria even when the statement has no WHERE clause.
	 */
	@Override
	protected boolean hasCriteria() {
		return simpleQuery || super.hasCriteria();
	}

	/**
	 * The chain context is handed on only when a root path is set. The compiler is stored in
	 * connection, which loadPaths, validateRequiredPaths, buildQuery and getPostFilter read
	 * afterwards.
	 */
	@Override
	protected FilterCompiler newCriteriaBuilder() throws ProtocolException {
		ChainContext chainCtx = null;
		boolean hasRoot = !StringUtil.isEmpty(rootPath);
		if (hasRoot)
			chainCtx = chainContext;
		// Once the path is resolved, or for tables outside bulkTables, conditions go through
		// BulkQueryFilter. Only unresolved bulk tables get SearchQueryBuilder.
		if (resolvedPath || !StringUtil.inList(ShopifyTableGenerator.bulkTables, extraInfo.getTableName(), true)) {
			connection = new BulkQueryFilter(chainCtx, extraInfo, columns, useBulkApi);
		} else {
			connection = new SearchQueryBuilder(chainCtx, extraInfo, columns, useBulkApi);
			if (useBulkApi) {
				SearchQueryBuilder searchBuilder = (SearchQueryBuilder) connection;
				// In bulk mode a filter on the child's copy of a parent column is registered as an
				// alias of the parent column.
				ColumnDefinition2[] identifiers = buildOrderArgs(hasRoot);
				if (identifiers != null)
					searchBuilder.registerAlias(identifiers[0], identifiers[1]);
			}
		}
		return connection;
	}

	/**
	 * Returns a pair of the child table's copy of a parent column and the parent table's own
	 * column, or null for other tables. For Metafields the pair exists only with a root path and
	 * an OwnerResource filter, and it stays null if the owner has no updated-at field.
	 */
	private ColumnDefinition2[] buildOrderArgs(boolean hasRoot) throws ProtocolException {
		String resource = extraInfo.getTableName();
		ColumnDefinition2 identifier = null;
		ColumnDefinition2 column = null;
		if (metafieldsQuery) {
			if (hasRoot) {
				ArgumentKey key = findArgKey("OwnerResource", criteriaColumns);
				if (key != null) {
					identifier = columns.getColumnByName("OwnerUpdatedAt");
					column = OwnerResourceRewriter.findUpdatedAtField(settings, columns, key);
				}
			}
		} else if (StringUtil.isEqual(resource, "OrderLineItems")) {
			identifier = columns.getColumnByName("OrderUpdatedAt");
			column = ConnectionUtil.getTableColumns((ShopifySettings) settings, "Orders").getColumnByName("UpdatedAt");
		} else if (StringUtil.isEqual(resource, "FulfillmentOrderLineItems")) {
			identifier = columns.getColumnByName("FulfillmentOrderUpdatedAt");
			column = ConnectionUtil.getTableColumns((ShopifySettings) settings, "FulfillmentOrders").getColumnByName("UpdatedAt");
		} else if (StringUtil.inList(ShopifyTableGenerator.returnTypes, resource, true)) {
			identifier = columns.getColumnByName("OrderReturnStatus");
			column = ConnectionUtil.getTableColumns((ShopifySettings) settings, "Orders").getColumnByName("ReturnStatus");
		}
		if (identifier != null && column != null)
			return new ColumnDefinition2[] {identifier, column};
		return null;
	}

	/**
	 * Reads other:fieldCosts as comma-separated name=cost pairs, so "Id=1,Title=2" gives {Id: "1",
	 * Title: "2"}, with the costs kept as strings and a repeated name keeping its last cost. A
	 * missing list throws, because MaxPointsPerCall cannot be honoured without it.
	 */
	public static Hashtable parseFieldCosts(SelectFields clauses) throws ProtocolException {
		Hashtable map = new Hashtable();
		String costs = clauses.getAttribute("other:fieldCosts");
		String[] pairs = StringUtil.split(costs, ",");
		if (pairs == null || pairs.length == 0)
			throw ErrorFactory2.createError("The other:fieldCosts table info is not specified. We can not honor the MaxPointsPerCall connection property without specifying the field costs.");
		for (String pair : pairs) {
			String[] keys = StringUtil.split(pair, "=");
			map.put(keys[0], keys[1]);
		}
		return map;
	}

	/**
	 * A bulk query path from enableBulkQuery replaces the base path loading. enableBulkQuery also
	 * sets criteriaColumns and rootPath as side effects.
	 */
	@Override
	protected void loadPaths() throws ProtocolException {
		if (!enableBulkQuery())
			super.loadPaths();
		// hasKeys is true when some criterion column lacks other:argumentType, that is, a filter
		// that is not sent as an argument.
		boolean hasKeys = false;
		Enumeration<Criterion> arguments = StringUtil.enumerateKeys(criteriaColumns);
		while (arguments.hasMoreElements()) {
			ArgumentKey key = arguments.nextElement();
			ColumnDefinition2 column = criteriaColumns.get(key);
			if (StringUtil.isEmpty(column.getAttribute("other:argumentType"))) {
				hasKeys = true;
				break;
			}
		}
		if (this.usesEdgePath()) {
			// Bulk queries never take the count shortcut.
			if (useBulkApi)
				return;
			countQuery = findCountQuery(this.extraInfo,
					this.columns, statement, this.chainContext);
			// A count query replaces the root path with item 0 of the count configuration.
			if (countQuery != null)
				this.rootPath = BulkApiUtils.getListItem(countQueryConfig, 0);
		} else if (connection != null) {
			resolvedPath = !hasKeys;
		}
	}
	
	/**
	 * An explicit "path" entry wins. Otherwise the path with the lowest priority value is used,
	 * and a tie keeps the one met first, so priorities {a: 2, b: 1} choose b.
	 */
	private boolean usesEdgePath() throws ProtocolException {
		ValueMap map = JsonParser.parsePossiblePaths(extraInfo);
		String path = map.getValue("path");
		if (!StringUtil.isEmpty(path))
			return StringUtil.pathMatches(path, this.rootPath);
		// without an explicit path, take the one with the lowest priority value
		HashMap<String, Integer> weights = map.getPriorities();
		Enumeration<String> keys = StringUtil.keys(weights);
		int weight = Integer.MAX_VALUE;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Integer value = weights.get(key);
			if (value >= weight)
				continue;
			weight = value;
			path = map.getValue(key);
		}
		return StringUtil.pathMatches(path, this.rootPath);
	}
	
	/**
	 * Applies only to bulk mode with other:bulkQueryXPath set; a true result makes loadPaths skip
	 * the base path loading.
	 */
	private boolean enableBulkQuery() throws ProtocolException {
		if (!useBulkApi)
			return false;
		String xpath = extraInfo.getAttribute("other:bulkQueryXPath");
		if (StringUtil.isEmpty(xpath))
			return false;
		// For Metafields, OwnerUpdatedAt becomes filterable in bulk and OwnerResource becomes a
		// FILTER! argument. This must happen before getWhereColumns reads the columns.
		if (metafieldsQuery) {
			int pos = columns.indexOf("OwnerUpdatedAt");
			ColumnDefinition2 column = columns.getColumnAt(pos);
			Hashtable att = new Hashtable();
			att.put("other:filter", "filter:=,!=,<,>,>=,<=");
			att.put("other:bulkQueryXPathSupported", StringUtil.fromBoolean(true));
			column = ColumnDefinition2.withAttributes(column, att);
			columns.setColumn(pos, column);
			pos = columns.indexOf("OwnerResource");
			column = columns.getColumnAt(pos);
			att = new Hashtable();
			att.put("other:argumentType", "FILTER!");
			column = ColumnDefinition2.withAttributes(column, att);
			columns.setColumn(pos, column);
		}
		// A statement with no WHERE gets an empty map, so later lookups need no null check.
		criteriaColumns = getWhereColumns();
		if (criteriaColumns == null)
			criteriaColumns = new HashMap();
		if (metafieldsQuery) {
			// An OwnerResource = value filter is substituted into the bulk path so the query walks
			// that owner's resource.
			String key = getArgValue("OwnerResource", criteriaColumns);
			if (!StringUtil.isEmpty(key)) {
				String info = OwnerResourceRewriter.resolveSourceTable(
						settings, columns, key, OwnerResourceRewriter.OwnerPathType.BULK_PATH);
				xpath = StringUtil.substitute(xpath, info);
			}
		}
		ValueMap map = JsonParser.parsePossiblePaths(extraInfo);
		// The depth mapping is taken against the first of the table's possible paths.
		String path = map.getValue(map.getKeys()[0]);
		this.mapEdgeDepths(path, xpath);
		this.rootPath = xpath;
		return true;
	}
	
	/**
	 * At the top of the chain the base checks are skipped, the root path defaults to empty, and
	 * the criteria are taken from the compiler's conditions and indexed entries when none were
	 * set.
	 */
	@Override
	protected void validateRequiredPaths(ValueMap map) throws ProtocolException {
		if (topOfChain) {
			rootPath = StringUtil.defaultIfEmpty(this.rootPath, "");
			if (criteriaColumns == null) {
				criteriaColumns = new HashMap();
				if (connection != null) {
					StringUtil.putAll(criteriaColumns, connection.getConditions());
					StringUtil.putAll(criteriaColumns, connection.getIndexed());
				}
			}
		} else {
			super.validateRequiredPaths(map);
		}
	}
	
	/**
	 * Walks both paths from the last segment back and maps each depth of the first path to a depth
	 * of the second. For A = "a/... on T/b" and B = "a/b", the pairs are 3→2, 2→1 and then 1→1,
	 * because the fragment in A does not use up a segment of B.
	 */
	private void mapEdgeDepths(String pathA, String pathB) {
		pathA = StringUtil.replace(pathA, "/edges/node", "");
		pathB = StringUtil.replace(pathB, "/edges/node", "");
		String[] segmentsA = StringUtil.tokenize(pathA, true, "/", true);
		String[] segmentsB = StringUtil.tokenize(pathB, true, "/", true);
		for (int i = segmentsA.length, j = segmentsB.length;
				i > 0; i--, j--) {
			String segmentA = segmentsA[i - 1];
			String segmentB = segmentsB[j - 1];
			depthMapping.put(i, j);
			// an inline fragment only present in the first path does not advance the second
			if (segmentA.startsWith("... on") && !segmentB.startsWith("... on"))
				j++;
		}
	}

	/**
	 * In bulk mode each name/edges/node triple counts as one depth and adds its prefix to
	 * edgePaths; other tokens, except inline fragments, append to the path below the latest edge.
	 * For tokens [orders, edges, node, customer], depth 1 maps to "" and depth 2 to "customer".
	 */
	@Override
	protected void collectNodePaths(String[] tokens) throws ProtocolException {
		if (this.useBulkApi) {
			ArrayList items = this.getNodePaths();
			StringBuilder text = new StringBuilder();
			int depth = 0;
			int index = 0;
			for (int i = 0; i < tokens.length; i++) {
				depth++;
				if (i + 2 < tokens.length
						&& StringUtil.isEqual(tokens[i + 1], "edges")
						&& StringUtil.isEqual(tokens[i + 2], "node")) {
					i += 2;
					index++;
					String suffix = StringUtil.join("/", tokens, 0, i + 1);
					edgePaths.add(suffix);
					text.setLength(0);
				} else if (!tokens[i].startsWith("... on") && index > 0) {
					// Tokens before the first edge are not part of any relative path.
					if (text.length() > 0)
						text.append("/");
					text.append(tokens[i]);
				}
				
				String path = text.toString();
				// Each relative path is added to the node paths only once.
				if (!items.contains(path))
					items.add(path);
				pathsByIndex.put(depth, path);
			}
			// The path below the innermost edge becomes the array path of the rows.
			this.rootArrayPath = text.toString();
		} else {
			super.collectNodePaths(tokens);
		}
	}
	
	/**
	 * The table flags must be set before super.buildQuery, because the hooks it drives read them.
	 */
	@Override
	public void buildQuery() throws ProtocolException {
		String resource = extraInfo.getTableName();
		hasFixedLimit = BulkApiUtils.isLocalizationCountry(resource);
		metafieldsQuery = StringUtil.isEqual("Metafields", resource);
		simpleQuery = StringUtil.inList(ShopifyTableGenerator.discountAppTypes, resource, true);
		collectionProducts = StringUtil.isEqual("CollectionProducts", resource);
		segmentMembersQuery = StringUtil.isEqual("CustomerSegmentMembers", resource);
		super.buildQuery();
		if (countQuery != null && isCountEnabled()) {
			JoinNode join = (JoinNode) this.statement;
			// Without a LIMIT the count query sends the limit as "null".
			if (join.getLimitClause() != null)
				addVariableArgument(this.rootPath, "limit", JsonFormat.INT, "limit", "Int", StringUtil.numberToString(join.getLimit()));
			else
				addVariableArgument(this.rootPath, "limit", JsonFormat.INT, "limit", "Int", "null");
		}
		if (StringUtil.isEqual(resource, "ProductMediaImages")) {
			Enumeration<Integer> depths = StringUtil.keys(this.depthToPath);
			while (depths.hasMoreElements()) {
				String path = this.depthToPaginationPath.get(depths.nextElement());
				if (!path.endsWith("/media"))
					continue;
				// A bulk query writes the argument into the query text, so the string needs its
				// own quotes.
				addVariableArgument(path, "query", JsonFormat.STRING, "query",
						"String", this.useBulkApi ? "\"media_type:IMAGE\"" : "media_type:IMAGE");
				break;
			}
		} else if (StringUtil.isEqual(resource, "FulfillmentOrders")) {
			// includeClosed = true is added unless a Status filter sent by SearchQueryBuilder
			// already settles it. Status = 'open' or Status != 'closed' leaves it out, while
			// Status = 'closed' keeps it. A BulkQueryFilter never adds it.
			boolean include = this.connection == null;
			if (this.connection instanceof SearchQueryBuilder) {
				include = true;
				ArgumentKey key = findArgKey("Status", this.connection.getConditions());
				if (key != null) {
					Constant value = key.getExpression().getConstant();
					boolean closed = StringUtil.contains(value.getString((String) null), "closed", true);
					Operator op = key.getOperator();
					if ((op == Operator.NOT_EQUAL && closed) || (op == Operator.EQUAL && !closed)) {
						include = false;
					}
				}
			}
			if (include) {
				Enumeration<Integer> depths = StringUtil.keys(this.depthToPath);
				while (depths.hasMoreElements()) {
					String path = this.depthToPaginationPath.get(depths.nextElement());
					if (!StringUtil.isEqual(path, "fulfillmentOrders"))
						continue;
					addVariableArgument(path, "includeClosed", JsonFormat.BOOLEAN,
							"includeClosed", "Boolean", "true");
					break;
				}
			}
		} else if (this.metafieldsQuery && this.connection != null) {
			HashMap conditions = this.connection.getConditions();
			ArgumentKey first = findArgKey("Identifier", conditions);
			ArgumentKey second = findArgKey("Namespace", conditions);
			// With both Identifier and Namespace filtered, the Namespace condition is no longer
			// sent: it moves to the unhandled list and the WHERE clauses, so getPostFilter returns
			// the WHERE clause to be checked on the rows read.
			if (first != null && second != null) {
				conditions.remove(second);
				this.connection.getUnhandled().add(second);
				JsonParser.addToMap(clauses, ClauseKind.Where, second);
			}
		}
	}

	/**
	 * Edge id columns are collected first in bulk mode, because addColumn checks edgeArgs.
	 */
	@Override
	protected void collectSelectItems() throws ProtocolException {
		if (this.useBulkApi) {
			this.collectEdgeArguments();
		} else if (countQuery != null) {
			// A count query selects only the count, under the count call's alias, and its
			// precision.
			Hashtable attributes = new Hashtable();
			attributes.put("other:relativePath", "count");
			super.addColumn(ColumnDefinition2.withAttributes(
					new ColumnDefinition2(countQuery.getAlias(), 4, 2000), attributes));
			attributes = new Hashtable();
			attributes.put("other:relativePath", "precision");
			super.addColumn(ColumnDefinition2.withAttributes(new ColumnDefinition2("precision", null), attributes));
			return;
		}
		// On an async retry of segment members, SegmentId is flagged other:skipArgument.
		if (this.segmentMembersQuery && this.chainContext != null && this.chainContext.getProperty("AsyncRetry") != null) {
			int position = this.columns.indexOf("SegmentId");
			ColumnDefinition2 column = this.columns.getColumnAt(position);
			Hashtable attributes = new Hashtable();
			attributes.put("other:skipArgument", StringUtil.fromBoolean(true));
			this.columns.setColumn(position, ColumnDefinition2.withAttributes(column, attributes));
		}
		super.collectSelectItems();
		if (simpleQuery) {
			ClauseList columns = this.statement.getSelectList();
			// A discount app query that selects only Id also selects Title.
			if (columns.size() == 1) {
				Expression2 filter = (Expression2) columns.get(0);
				if (StringUtil.isEqual("Id", filter.getName()))
					super.addColumn(this.columns.getColumnByName("Title"));
			}
		} else if (metafieldsQuery) {
			// Metafields always select OwnerResource.
			super.addColumn(this.columns.getColumnByName("OwnerResource"));
		}
	}
	
	/**
	 * Paths that are not edges, and every path outside bulk mode, go to the base method. On an
	 * edge path the depth's first id column is added; without one, id is still selected when the
	 * path is an edge other than the innermost, since the nested connection needs its parent's id.
	 */
	@Override
	protected void choosePathForDepth(Hashtable<Integer, ColumnDefinition2> cache, int wspos, int asort) throws ProtocolException {
		String path = this.depthToPath.get(asort);
		if (!this.useBulkApi || !this.isEdgePath(path)) {
			// a root object that holds the connection (the shop) selects its id, which a bulk
			// query's nested connection needs of its parent
			if (this.useBulkApi && asort == 1 && !this.edgePaths.isEmpty())
				query.addPath(joinPaths(path, "id"));
			super.choosePathForDepth(cache, wspos, asort);
			return;
		}
		ColumnDefinition2 column = this.firstEdgeArgs.get(asort);
		if (column != null) {
			this.addColumn(column);
		} else {
			int pos = this.edgePaths.indexOf(JsonParser.stripInlineFragments(path));
			// For edgePaths [orders, orders/lineItems], orders is at position 0 < 1, so it gets an
			// id.
			boolean used = pos != -1 && pos < this.edgePaths.size() - 1;
			if (used)
				query.addPath(joinPaths(path, "id"));
		}
	}
	
	/**
	 * Handles per-table cases before the base method. CollectionProducts drops Position, and
	 * Metafields expands Identifier into Namespace and Key. A comma-separated other:relativePath
	 * adds one copy of the column per path.
	 */
	@Override
	protected void addColumn(ColumnDefinition2 column) throws ProtocolException {
		String path = column.getAttribute("other:relativePath");
		String name = column.getName();
		if (this.collectionProducts && StringUtil.isEqual(name, "Position"))
			return;
		if (this.metafieldsQuery) {
			if (StringUtil.isEqual(name, "OwnerUpdatedAt")) {
				String key = getArgValue("OwnerResource", this.criteriaColumns);
				// Without an OwnerResource filter, the paths of all owners are combined and split
				// again by the comma handling below. With a filter, only that owner's path is
				// used, and the column is dropped if the owner has none.
				if (StringUtil.isEmpty(key)) {
					path = OwnerResourceRewriter.buildUpdatedAtPaths(this.settings, this.columns);
				} else {
					path = OwnerResourceRewriter.resolveSourceTable(
							this.settings, this.columns, key, OwnerResourceRewriter.OwnerPathType.OWNER_UPDATED_AT_FIELD_PATH);
					if (path == null)
						return;
				}
				Hashtable attributes = new Hashtable();
				attributes.put("other:relativePath", path);
				column = ColumnDefinition2.withAttributes(column, attributes);
			} else if (StringUtil.isEqual(name, "Identifier")) {
				this.addColumn(this.columns.getColumnByName("Namespace"));
				this.addColumn(this.columns.getColumnByName("Key"));
				return;
			}
		}
		if (path != null && path.contains(",")) {
			String[] paths = StringUtil.tokenize(path, false, ",", false);
			for (String value : paths) {
				Hashtable attributes = new Hashtable();
				attributes.put("other:relativePath", value);
				super.addColumn(ColumnDefinition2.withAttributes(column, attributes));
			}
			return;
		}
		String alias = column.getAttribute("other:referencesTemporaryTable");
		// A column that refers to a temporary table and has no fragment is replaced by the table's
		// Id, if the table has one.
		if (!StringUtil.isEmpty(alias) && StringUtil.isEmpty(column.getAttribute("other:fragment"))) {
			if (this.columns.hasColumn("Id"))
				this.addColumn(this.columns.getColumnByName("Id"));
			return;
		}
		if (StringUtil.endsWith(name, "WithCodeDiscounts", false)) {
			alias = BaseQueryBuilder.buildColumnPath(depthToPath, column, true);
			String suffix = "discountedTotalSet";
			// withCodeDiscounts = true goes on the path cut after discountedTotalSet, so
			// ".../discountedTotalSet/shopMoney/amount" gives ".../discountedTotalSet".
			String mask = alias.substring(0, alias.indexOf(suffix) + suffix.length());
			this.addVariableArgument(mask, "withCodeDiscounts",
					JsonFormat.BOOLEAN, "withCodeDiscounts", "Boolean", "true");
		}
		if (StringUtil.toBoolean(column.getAttribute("other:isMetaField"), false)) {
			this.addMetafieldArgs(column);
		} else if (this.useBulkApi && this.edgeArgs.contains(column)) {
			// Id columns of outer edges are added only as a path, through addColumnPath.
			super.addColumnPath(column, false);
		} else {
			super.addColumn(column);
		}
	}
	
	/**
	 * In bulk mode the column key is built from pathsByIndex, the path below the edge node, rather
	 * than from the given path.
	 */
	@Override
	protected void mapColumnPath(String path, ColumnDefinition2 column) throws ProtocolException {
		if (useBulkApi) {
			columnPaths.put(normalizePath(buildColumnPath(
					this.pathsByIndex, column, useColumnAlias)), column.getName());
		} else {
			super.mapColumnPath(path, column);
		}
	}

	/**
	 * Selects the value of an aliased metafield field at the column's other:depth, or by default
	 * the deepest depth. It passes key and namespace as variables whose names carry the alias, so
	 * several metafields can share one query. The value is mapped back to other:metaFieldParent or
	 * to the column name.
	 */
	private void addMetafieldArgs(ColumnDefinition2 column) throws ProtocolException {
		int depth = StringUtil.toInt(
				column.getAttribute("other:depth"), this.depthToPath.size());
		String container = this.depthToPath.get(depth);
		String name = StringUtil.defaultIfEmpty(column.getAttribute("other:metaFieldParent"), column.getName());
		String alias = "metafield_" + StringUtil.toIdentifier(name);
		String path = joinPaths(container, alias + ":metafield");
		String tail = joinPaths(path, "value");
		String key = column.getAttribute("other:key");
		String namespace = column.getAttribute("other:namespace");
		query.addPath(tail);
		addVariableArgument(path, "key_" + alias, JsonFormat.STRING, "key", "String!", key);
		addVariableArgument(path, "namespace_" + alias, JsonFormat.STRING, "namespace", "String!", namespace);
		columnPaths.put(normalizePath(tail), name);
	}
	
	/**
	 * Looks only at this table's columns that have a relative path. A column's other:depth is
	 * translated through depthMapping, and the deepest depth is used when it has none.
	 */
	private void collectEdgeArguments() throws ProtocolException {
		String resource = this.extraInfo.getTableName();
		for (int i = 0; i < this.columns.getColumnCount(); i++) {
			ColumnDefinition2 column = this.columns.getColumnAt(i);
			String first = column.getTableName();
			if (!StringUtil.isEqual(first, resource))
				continue;
			String relativePath = column.getAttribute("other:relativePath");
			if (StringUtil.isEmpty(relativePath))
				continue;
			String initialDepth = column.getAttribute("other:depth");
			int depth;
			if (StringUtil.isEmpty(initialDepth) == true) {
				depth = this.depthToPath.size();
			} else {
				depth = StringUtil.parseInteger(initialDepth);
				if (this.depthMapping.containsKey(depth))
					depth = this.depthMapping.get(depth);
			}
			String path = this.depthToPath.get(depth);
			// A column with an explicit depth is stored back with the translated depth. A
			// filterable column outside any edge node is also marked other:mirror.
			if (!StringUtil.isEmpty(initialDepth) == true) {
				Hashtable attributes = new Hashtable();
				attributes.put("other:depth", StringUtil.fromInt(depth));
				boolean applicable = StringUtil.contains(path, "/edges/node", false);
				if (!applicable && !StringUtil.isEmpty(column.getAttribute("other:filter")))
					attributes.put("other:mirror", StringUtil.fromBoolean(true));
				column = ColumnDefinition2.withAttributes(column, attributes);
				this.columns.setColumn(i, column);
			}
			boolean edge = this.isEdgePath(path);
			String value = "/" + relativePath;
			boolean identifier = StringUtil.endsWith(value, "/id", false);
			if (edge == false || identifier == false)
				continue;
			// Only id columns on edge paths count, and only the first one per depth.
			if (this.firstEdgeArgs.containsKey(depth))
				continue;
			int[] indices = new int[] {-1};
			// Searches from the innermost edge path out for one that prefixes the column's path.
			// Every match other than the innermost, including no match, puts the column in
			// edgeArgs.
			for (int j = this.edgePaths.size() - 1;
					j >= 0; j--) {
				String suffix = this.edgePaths.get(j);
				if (!StringUtil.startsWith(path, suffix))
					continue;
				indices[0] = j;
				break;
			}
			if (indices[0] != this.edgePaths.size() - 1)
				this.edgeArgs.add(column);
			if (indices[0] != -1)
				this.lastEdgeArgs.put(indices[0] + 1, column);
			this.firstEdgeArgs.put(depth, column);
		}
	}

	/**
	 * Reports whether loadPaths resolved the path.
	 */
	public boolean initColumns() {
		return this.resolvedPath;
	}

	/**
	 * True when the query has more than one depth.
	 */
	public boolean parsePaths() {
		return this.depthToPath.size() > 1;
	}

	public FilterCompiler getConnection() {
		return this.connection;
	}

	public FunctionCall getCountQuery() {
		return this.countQuery;
	}

	public Hashtable<Integer, ColumnDefinition2> getLastEdgeArgs() {
		return this.lastEdgeArgs;
	}

	public int getEdgePathCount() {
		return this.edgePaths.size();
	}

	/**
	 * True when there are several edges and either more than one of them has an id column or a
	 * column with an explicit depth lies outside the innermost edge path.
	 */
	public boolean needsEdgeNesting() throws ProtocolException {
		if (this.edgePaths.size() <= 1)
			return false;
		else if (this.lastEdgeArgs.size() > 1)
			return true;
		String suffix = this.edgePaths.get(this.edgePaths.size() - 1);
		for (int i = 0; i < this.columns.getColumnCount(); i++) {
			ColumnDefinition2 column = this.columns.getColumnAt(i);
			String depth = column.getAttribute("other:depth");
			if (StringUtil.isEmpty(depth))
				continue;
			int position = StringUtil.parseInteger(depth);
			String path = this.depthToPath.get(position);
			if (path != null && !StringUtil.startsWith(path, suffix))
				return true;
		}
		return false;
	}

	/**
	 * Item 2 of the count configuration; a missing item counts as false.
	 */
	public boolean isCountEnabled() throws ProtocolException {
		String config = BulkApiUtils.getListItem(this.countQueryConfig, 2);
		return StringUtil.toBoolean(config, false);
	}

	/**
	 * Compares the root path, with its trailing slash removed, against the deepest pagination
	 * path, adding /edges/node when the root ends with it. With no pagination the answer is false.
	 */
	public boolean isEdgeSelection() {
		if (this.paginationPathsByDepth.size() == 0)
			return false;
		String key = this.paginationPathsByDepth.get(this.paginationPathsByDepth.size());
		String path = StringUtil.stripTrailing(this.rootPath, "/");
		if (StringUtil.endsWith(path, "/edges/node", false))
			key += "/edges/node";
		return StringUtil.isEqual(path, key);
	}

	/**
	 * Inline fragments are removed before the /edges/node suffix is checked.
	 */
	private boolean isEdgePath(String path) {
		String location = JsonParser.stripInlineFragments(path);
		return StringUtil.endsWith(location, "/edges/node", false);
	}

	/**
	 * Returns a value only for column = literal; any other operator or expression gives null.
	 */
	protected static String getArgValue(String field, HashMap<Criterion, ColumnDefinition2> columns) {
		ArgumentKey key = findArgKey(field, columns);
		if (key != null && key.getOperator() == Operator.EQUAL) {
			Expression value = key.getExpression();
			if (value instanceof Literal) {
				Constant constant = value.getConstant();
				if (constant != null)
					return constant.getString((String) null);
			}
		}
		return null;
	}
	
	/**
	 * Returns the first criterion whose column has the given name, in map iteration order; null
	 * when there is none.
	 */
	protected static ArgumentKey findArgKey(String name, HashMap<Criterion, ColumnDefinition2> columns) {
		Enumeration<Criterion> keys = StringUtil.enumerateKeys(columns);
		while (keys.hasMoreElements()) {
			ArgumentKey key = keys.nextElement();
			if (StringUtil.isEqual(columns.get(key).getName(), name))
				return key;
		}
		return null;
	}

	/**
	 * Returns the count call only when no client-side count is forced, a configuration exists, the
	 * statement has a single source and allows a WHERE through config item 1, and the select list
	 * is exactly one count with one argument.
	 */
	protected static FunctionCall findCountQuery(SelectFields options,
			FieldCollector columns, QueryBlock statement, ChainContext chain) throws ProtocolException {
		if (chain != null && chain.containsKey("ForceClientSideCount"))
			return null;
		String config = options.getAttribute("other:countQueryConfig");
		if (StringUtil.isEmpty(config))
			return null;
		if (!QueryUtils.isSingleSource(statement.getSource()))
			return null;
		if (statement.getCondition() != null) {
			String raw = BulkApiUtils.getListItem(config, 1);
			if (!StringUtil.toBoolean(raw, false))
				return null;
		}
		if (statement.getSelectList().size() != 1)
			return null;
		if (!(statement.getSelectList().get(0) instanceof FunctionCall))
			return null;
		FunctionCall call = (FunctionCall) statement.getSelectList().get(0);
		if (call.getArguments().size() != 1)
			return null;
		if (!StringUtil.isEqual(call.getName(), "count"))
			return null;
		Expression argument = (Expression) call.getArguments().get(0);
		// A count of the dummy column is always accepted.
		if (argument instanceof DummyColumn)
			return call;
		if (argument instanceof ColumnRef) {
			boolean found = false;
			// More than one key column rules the count out.
			for (int i = 0; i < columns.getColumnCount(); i++) {
				if (!columns.isKeyColumn(i))
					continue;
				else if (found == true)
					return null;
				found = true;
			}
			ColumnDefinition2 column = ConnectionUtil.findColumn(
					((ColumnRef) argument).getColumnName(), columns);
			// Counting a column is accepted only when that column is marked required.
			if (column.isRequired())
				return call;
		}
		return null;
	}
	
	/** With schemaOnly set, build() stops once the columns are known and writes no query. */
	public void setSchemaOnly(boolean schemaOnly) {
		this.schemaOnly = schemaOnly;
	}

	/**
	 * run() builds the query, so it is skipped when schemaOnly is set.
	 */
	public void build() throws ProtocolException {
		if (!schemaOnly)
			run();
	}

	public boolean hasEdges() {
		return isEdgeSelection();
	}

	public GraphQLQueryBuilder getSelection() {
		return getQuery();
	}

	public JoinNode getTable() {
		return statement.getTable();
	}

	public FieldCollector getFieldCollector() {
		return getColumns();
	}

	public Condition getWhere() {
		return statement.getCondition();
	}

	/**
	 * The WHERE clause, evaluated on the rows read when the query could not send all of it: a
	 * condition left over from an OR or a NOT holds only together with the rest of the clause.
	 */
	public ArrayList<Object> getPostFilter() {
		ArrayList<Object> filter = new ArrayList<Object>();
		// The whole WHERE clause is returned as one element. The list is empty when nothing was
		// left unhandled or no compiler exists.
		if (connection != null && !connection.getUnhandled().isEmpty())
			filter.add(getWhere());
		return filter;
	}

	/** The filters the query's path was chosen by. */
	public Partition getPartition() {
		// A null criteria map gives a new empty map on each call.
		return new Partition(criteriaColumns == null ? new HashMap<Criterion, ColumnDefinition2>() : criteriaColumns);
	}

	/** The value each filtered column is given by the query, by column name. */
	public Hashtable<String, String> getEffectiveFilters() {
		// Only equality filters on literals appear, so WHERE Status = 'open' AND Id > 5 gives
		// {Status: open}.
		Hashtable<String, String> filters = new Hashtable<String, String>();
		for (ColumnDefinition2 column : getPartition().getValues().values()) {
			String value = getArgValue(column.getName(), getPartition().getValues());
			if (value != null)
				filters.put(column.getName(), value);
		}
		return filters;
	}

	/** The number of path placeholders the filters fill. */
	public int getPagePlaceholders() {
		// Counts only the equality filters that getEffectiveFilters keeps.
		return getEffectiveFilters().size();
	}

	/**
	 * Same as getArgValue.
	 */
	public static String getString(String name, HashMap<Criterion, ColumnDefinition2> values) {
		return getArgValue(name, values);
	}

	/**
	 * Same as findArgKey.
	 */
	public static ArgumentKey getValue(String name, HashMap<Criterion, ColumnDefinition2> values) {
		return findArgKey(name, values);
	}

	/** The filters of a query by condition, with the column each filters. */
	public static class Partition {
		/**
		 * The map given to the constructor is kept as is, not copied.
		 */
		private final HashMap<Criterion, ColumnDefinition2> values;

		Partition(HashMap<Criterion, ColumnDefinition2> values) {
			this.values = values;
		}

		public HashMap<Criterion, ColumnDefinition2> getValues() {
			return values;
		}
	}
}
