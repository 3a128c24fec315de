/*
 * Builds a GraphQL query and its JSON request body from a parsed SQL SELECT statement, using the
 * table's schema extra information and column metadata. The constructor loads the table info and
 * every column level, and takes the per-level page sizes and pagination details from the session
 * context, so builders sharing a context reuse them. buildQuery runs in a fixed order: parsePaths
 * (with loadPaths) picks the root path from the WHERE criteria, collectSelectItems adds field
 * paths to query, unhandled ORDER BY and WHERE parts go to clauses, and page sizes are passed to
 * the subclass's addPaginationPath. buildJson serializes the result afterwards.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Subclasses supply the page size limit and how a pagination path gets its argument, and may
 * override includeSelectItem, includeOrderBy and newCriteriaBuilder to change what the query
 * handles itself.
 */
public abstract class BaseQueryBuilder {
	/**
	 * Collects field paths, arguments, variable declarations and fragments; it is turned into text
	 * only in buildJson.
	 */
	protected GraphQLQueryBuilder query = new GraphQLQueryBuilder();
	protected MutationType operationType;
	
	protected QueryBlock statement;

	/**
	 * Depth (from 1) to the full path of that level, including any edges/node or nodes suffix and
	 * inline fragment segments; filled by parsePaths and read by buildColumnPath.
	 */
	protected Hashtable<Integer, String> depthToPath = new Hashtable<Integer, String>();
	/**
	 * Depth to the path without the edges/node or nodes suffix; depths created by inline fragments
	 * map to the enclosing path. Handed to the FilterCompiler as its name map.
	 */
	protected Hashtable<Integer, String> depthToPaginationPath = new Hashtable<Integer, String>();
	/**
	 * Argument field to the path of the level its argument attaches to, filled by
	 * applyPossiblePaths and passed to the FilterCompiler.
	 */
	protected Hashtable<ColumnDefinition2, String> columnToPath = new Hashtable<ColumnDefinition2, String>();
	/**
	 * Keyed by pagination level (the count of pagination segments met so far), not by path depth.
	 */
	protected Hashtable<Integer, String> paginationPathsByDepth = new Hashtable<Integer, String>();
	/**
	 * Keyed by pagination level. Stored in the session context when one exists, and only computed
	 * in buildQuery while still empty.
	 */
	protected Hashtable<Integer, Integer> pageSizesByDepth;

	protected ArrayList<ComplexityCost> pageSizeFactors;
	/**
	 * Field path with surrounding slashes and text after colons removed (see normalizePath) to the
	 * column name it came from.
	 */
	protected Hashtable<String, String> columnPaths = new Hashtable<String, String>();
	
	protected DataConnection settings;
	protected Hashtable<Integer, PaginationDetector> paginationInfoByDepth;
	
	/**
	 * Parts of the statement the GraphQL query does not express, grouped by kind, for the caller
	 * to apply to the results.
	 */
	protected Hashtable<ClauseKind, List<Object>> clauses = new Hashtable<ClauseKind, List<Object>>();
	protected Hashtable<Object, Object> variables = new Hashtable<Object, Object>();
	
	/**
	 * Every criterion of the WHERE clause with its column; null when the statement has no WHERE
	 * clause.
	 */
	protected HashMap<Criterion, ColumnDefinition2> whereColumns;
	protected String rootPath;
	/**
	 * Criteria of the chosen root path, extended by applyPossiblePaths with the argument criteria
	 * of selected columns.
	 */
	protected HashMap<Criterion, ColumnDefinition2> criteriaColumns;
	protected String rootArrayPath;
	
	protected SessionContext context;
	
	/**
	 * Holds the request body: variables are written during buildWhere and addVariableArgument, the
	 * query text and operation name in buildJson.
	 */
	protected final JsonWriter jsonBuilder;
	protected boolean useColumnAlias;
	/**
	 * When true, filter values and arguments go through GraphQL variables instead of inline
	 * literals.
	 */
	protected boolean useVariables = true;
	
	protected boolean strictPaths = false;
	
	protected SelectFields extraInfo;
	protected FieldCollector columns;
	
	/**
	 * Each prefix of the root path, without inline fragment segments; filled by collectNodePaths.
	 */
	private final ArrayList<String> nodePaths = new ArrayList<String>();
	private final ArrayList<String> paginationPathList = new ArrayList<String>();
	
	/**
	 * The statement must name a table with a spec, because the table info is read from it before
	 * anything else.
	 */
	public BaseQueryBuilder(QueryContext2 state) throws ProtocolException {
		statement = state.getRequest().getStatement();
		operationType = state.getRequest().getOperationType();
		settings = (DataConnection) state.getConnection();
		context = state.getContext();

		// Compact JSON output for the request body.
		jsonBuilder = new JsonWriter();
		jsonBuilder.setPretty(false);
		
		QuerySpec spec = this.statement.getTable().getSpec();
		extraInfo = Names.getTableInfo(state.getConnection(), spec.getCatalog(), spec.getSchema(), spec.getTableName(), true, true);
		// Needs settings and statement already assigned, so it must stay after those lines.
		initColumns();
		
		// Aliasing is on unless the connection property says otherwise.
		useColumnAlias = StringUtils.toBoolean(settings.getProperty("UseColumnNameAsGraphQLAlias"), true);
		
		// Looks up both maps in the context and stores new empty ones there when missing, so later
		// builders on the same context see the same maps.
		if (state.getContext() != null) {
			pageSizesByDepth = (Hashtable<Integer, Integer>) Names.getAttribute(state.getContext(), "PaginationDepthToPageSizesMap");
			if (pageSizesByDepth == null) {
				pageSizesByDepth = new Hashtable<Integer, Integer>();
				Names.setAttribute(state.getContext(), "PaginationDepthToPageSizesMap", pageSizesByDepth);
			}
			paginationInfoByDepth = (Hashtable<Integer, PaginationDetector>) Names.getAttribute(state.getContext(), "PaginationDepthToPaginationObjectInfoMap");
			if (paginationInfoByDepth == null) {
				paginationInfoByDepth = new Hashtable<Integer, PaginationDetector>();
				Names.setAttribute(state.getContext(), "PaginationDepthToPaginationObjectInfoMap", paginationInfoByDepth);
			}
		}
		else {
			// Without a context the maps live only in this builder.
			pageSizesByDepth = new Hashtable<Integer, Integer>();
			paginationInfoByDepth = new Hashtable<Integer, PaginationDetector>();
		}
	}
	
	/**
	 * Merges the columns of every level returned for the pattern shown into one FieldCollector;
	 * any failure is rethrown wrapped as a ProtocolException.
	 */
	private void initColumns() throws ProtocolException {
		try {
			// Retrieve the columns of all levels
			Hashtable<String, FilterableCollection> levels = settings.getColumnLevels(statement, NamePattern.of("*=*"));
			columns = new FieldCollector();
			
			// Hashtable enumeration order is unspecified, so the merged column order across levels
			// is not fixed.
			Enumeration<String> keys = levels.keys();
			while (keys.hasMoreElements()) {
				columns.add(levels.get(keys.nextElement()));
			}
		}
		catch (Exception e) {
			throw ExceptionFactory.wrap(e);
		}
	}
	
	/**
	 * Only SELECT statements build anything; for other operation types the builder stays empty.
	 */
	public void run() throws ProtocolException {
		if (operationType == MutationType.SELECT) {
			buildQuery();
		}
	}
	
	/**
	 * parsePaths must run before collectSelectItems because addColumn reads depthToPath, and
	 * buildWhere must follow collectSelectItems because it reads columnToPath and criteriaColumns
	 * filled while columns are added.
	 */
	public void buildQuery() throws ProtocolException {
		parsePaths();
		
		collectSelectItems();
		
		// Keep the order bys that are not handled by the query as clauses
		if (((JoinNode) statement).getOrderBy() != null) {
			for (OrderItem orderBy : ((JoinNode) statement).getOrderBy()) {
				// Ordering by a function call is always left to the caller; a plain column
				// ordering is left to the caller only when includeOrderBy rejects it.
				if (orderBy.getExpression() instanceof FunctionCall) {
					GraphQlUtils.addClause(clauses, ClauseKind.OrderBy, orderBy);
				}
				else if (!includeOrderBy(orderBy)) {
					GraphQlUtils.addClause(clauses, ClauseKind.OrderBy, orderBy);
				}
			}
		}
		
		if (hasCriteria()) {
			buildWhere();
		}
		
		// Figure out the query page sizes
		if (paginationPathsByDepth.size() > 0) {
			// The sizes are computed only on the first build for a shared map; later builds reuse
			// them.
			if (pageSizesByDepth.size() == 0) {
				// The PageSize connection property wins over other:pageSizes; an empty value or
				// "-1" falls through to computed sizes.
				String pageSizes = StringUtils.ifEmpty(settings.getProperty("PageSize"), extraInfo.getProperty("other:pageSizes"));
				if (!StringUtils.isEmpty(pageSizes) && !pageSizes.equals("-1")) {
					String[] sizes = StringUtils.split(pageSizes, ",");
					// Too few sizes is an error; extra sizes are stored under higher levels. With
					// three pagination levels, "10,3" throws and "10,3,1" gives {1:10, 2:3, 3:1}.
					if (sizes.length < paginationPathsByDepth.size()) {
						throw ExceptionFactory.fromError(new ErrorInfo2("Number of elements specified in " +
							"the Pagesize property or the schema file's extra information does not match the number of pagination paths ("+paginationPathsByDepth.size()+"). "+
							"Please specify the PageSize property or edit the other:pagesizes information in the schema file as a comma-separated list of values. "+
							"For example, Pagesize=10,3,1 or other:pagesizes='10,3,1'."));
					}
					
					for (int i = 0; i < sizes.length; i++) {
						pageSizesByDepth.put(i + 1, Integer.parseInt(sizes[i]));
					}
				}
				else {
					// Each factor is evaluated against the subclass limit, truncated to int and
					// raised to at least 1. There is one factor per level, or one per weight when
					// weights are configured.
					pageSizeFactors = createPageSizeFactors(paginationPathsByDepth.size());
					int pageSize = getPageSizeLimit();
					
					for (int i = 0; i < pageSizeFactors.size(); i++) {
						int scaledPageSize = (int)pageSizeFactors.get(i).evaluate(pageSize);
						if (scaledPageSize < 1) {
							scaledPageSize = 1;
						}
						pageSizesByDepth.put(i + 1, scaledPageSize);
					}
				}
			}
			
			// A level with no configured argument name passes null as pageSizeArgumentName.
			Hashtable<Integer, String> argumentNamesByDepth = GraphQlUtils.getPageSizeArgumentNames(context);
			Enumeration<Integer> e = paginationPathsByDepth.keys();
			while (e.hasMoreElements()) {
				Integer key = e.nextElement();
				String path = paginationPathsByDepth.get(key);
				addPaginationPath(path, key, argumentNamesByDepth.get(key), GraphQlUtils.canonicalPath(path));
			}
		}
	}
	
	protected boolean hasCriteria() {
		return statement.getCondition() != null;
	}
	
	/**
	 * Configures a fresh compiler with the level and argument path maps and, when useVariables is
	 * set, lets it write variables into query and jsonBuilder. It splits the condition, copies the
	 * extracted values into variables and records the leftover condition as a Where clause. The
	 * compiler is returned so subclasses can read more from it.
	 */
	protected FilterCompiler buildWhere() throws ProtocolException {
		FilterCompiler compiler = newCriteriaBuilder();
		compiler.setNameMap(depthToPaginationPath);
		
		compiler.setPathNames(columnToPath);
		
		compiler.setVariableWriter(query);
		compiler.setJsonWriter(jsonBuilder);
		compiler.setJsonMode(useVariables);
		compiler.splitCondition(statement.getCondition(), false);
		
		compiler.moveUnmatched(criteriaColumns);

		StringUtils.putAll(variables, compiler.getValues());
		GraphQlUtils.addClause(clauses, ClauseKind.Where, compiler.getUnhandled());
		
		return compiler;
	}

	/**
	 * Keeps only the criteria of one branch for each "oneOf" group.
	 * Throws an exception if more than one branch has criteria on non-real columns.
	 * 
	 * @param collection The PathFilterSet that contains all the criteria.
	 * @param oneOfGroups The "oneOf" definition.
	 */
	public static void applyOneOfGroups(PathFilterSet collection, OneOfDefinition oneOfGroups) throws ProtocolException {
		// A null or empty set, or a null definition, is left unchanged. Otherwise each top-level
		// group is applied in turn to the same set, so earlier groups may remove criteria before
		// later ones run.
		if (collection == null || collection.getEntries().size() == 0 || oneOfGroups == null) {
			return;
		}
		
		for (OneOfGroup oneOfGroup : oneOfGroups.getGroups()) {
			applyOneOfBranch(collection, oneOfGroup);
		}
	}

	/**
	 * Applies one group. Criteria whose lowercased column name is not indexed by any branch are
	 * never touched. The first branch with criteria is picked at first, and later ones replace it
	 * only by winning on the keys in order. For example, if branch 0 has 2 criteria (1 non-real, 1
	 * leaf) and branch 1 has 3 criteria (1 non-real, 1 leaf), branch 1 wins on total count. A full
	 * tie keeps the earlier branch.
	 */
	private static void applyOneOfBranch(PathFilterSet collection, OneOfGroup oneOfGroup) throws ProtocolException {
		HashMap<Criterion, ColumnDefinition2> criteriaColumns = collection.getEntries();
		int branchCount = oneOfGroup.branches.size();
		
		// Map from an oneOf item to the branch index
		HashMap<String, Integer> oneOfItem2BranchIndex = new HashMap<String, Integer>();
		for (int i = 0; i < oneOfGroup.branches.size(); i++) { 
			oneOfGroup.branches.get(i).indexItems(oneOfItem2BranchIndex, i);
		}
		
		// Map from oneOf index to the criteria containing the columns
		ArrayList<ArrayList<Criterion>> oneOfIndex2Criteria = new ArrayList<ArrayList<Criterion>>(branchCount);
		for (int i = 0; i < branchCount; i++) {
			oneOfIndex2Criteria.add(new ArrayList<Criterion>());
		}

		Enumeration<Criterion> e = StringUtils.keys(criteriaColumns);
		while (e.hasMoreElements()) {
			Criterion criteria = e.nextElement();
			String columnName = StringUtils.toLower(criteriaColumns.get(criteria).getName());
			if (!oneOfItem2BranchIndex.containsKey(columnName)) {
				continue;
			}
			
			int idx = oneOfItem2BranchIndex.get(columnName);
			oneOfIndex2Criteria.get(idx).add(criteria);
		}
		
		// Pick the branch with the most criteria on non-real columns,
		// then the most leaf columns, then the most criteria.
		int chosenBranchIndex = -1;
		// Holds the non-real criteria count of the branch chosen so far, which the loop raises to
		// the largest count seen.
		int minUnmatchedCriteria = -1;
		int maxRealCriteria = -1;
		// Holds the leaf count of the branch chosen so far.
		int leafUri = -1;
		int distinctBranchWithUnmatched = 0;
		for (int i = 0; i < branchCount; i++) {
			ArrayList<Criterion> branch = oneOfIndex2Criteria.get(i);
			if (branch.isEmpty()) {
				continue;
			}
			
			int unmatchedCriteria = 0;
			int leafCount = 0;
			for (Criterion criteria : branch) {
				ColumnDefinition2 column = criteriaColumns.get(criteria);
				if (!isRealColumn(column)) {
					++unmatchedCriteria;
				}
				if (column.isLeaf()) {
					++leafCount;
				}
			}
			
			if (unmatchedCriteria > 0) {
				++distinctBranchWithUnmatched;
			}
			
			boolean pick = false;
			if (chosenBranchIndex < 0 || 
					unmatchedCriteria > minUnmatchedCriteria) {
				pick = true;
			}
			else if (unmatchedCriteria == minUnmatchedCriteria) {
				if (leafCount > leafUri) {
					pick = true;
				}
				else if (leafCount == leafUri) {
					if (branch.size() > maxRealCriteria) {
						pick = true;
					}
				}
			}
			
			if (pick) {
				chosenBranchIndex = i;
				minUnmatchedCriteria = unmatchedCriteria;
				leafUri = leafCount;
				maxRealCriteria = branch.size();
			}
		}
		
		if (chosenBranchIndex < 0) {
			// No branch has any criteria
			return;
		}
		
		// More than one branch with criteria on non-real columns is rejected even though a branch
		// was chosen; the message lists every branch of the group.
		if (distinctBranchWithUnmatched > 1) {
			throw ExceptionFactory.fromClientError(new ErrorInfo2.Builder()
			.format("The statement contains mutually exclusive oneOf input filters. Only one branch may be selected. Valid branches: {0}.", 
			new Object[] {
					describeOneOfBranches(oneOfGroup)
			}).code(393220)
			.build());
		}
		
		// Remove the criteria if they are not belonging to the chosen branch
		for (int i = 0; i < branchCount; i++) {
			if (i == chosenBranchIndex) {
				continue;
			}
			
			for (Criterion criteria: oneOfIndex2Criteria.get(i)) {
				// Removes every criterion of the branches not chosen from the set itself.
				collection.remove(criteria);
			}
		}
		
		// Apply the nested groups of the chosen branch
		OneOfGroup chosenBranch = oneOfGroup.branches.get(chosenBranchIndex);
		// Recurses only into the groups nested in the chosen branch.
		for (OneOfGroup unwanted : chosenBranch.branches) {
			applyOneOfBranch(collection, unwanted);
		}
	}
	
	/**
	 * Joins the branch descriptions, each in brackets, with " OR ", e.g. "[a; b] OR [c]".
	 */
	private static String describeOneOfBranches(OneOfGroup oneOfGroup) {
		StringBuilder header = new StringBuilder();
		for (OneOfGroup branch : oneOfGroup.branches) {
			if (header.length() > 0) {
				header.append(" OR ");
			}
			
			header.append("[")
			.append(describeOneOf(branch))
			.append("]");
		}
		return header.toString();
	}
	
	/**
	 * Return the human-friendly description of a oneOf group
	 */
	private static String describeOneOf(OneOfGroup oneOf) {
		StringBuilder desc = new StringBuilder();
		for (String criteria : oneOf.items) {
			if (desc.length() > 0) {
				desc.append("; ");
			}
			desc.append(criteria);
		}
		
		for (OneOfGroup complex : oneOf.branches) {
			if (desc.length() > 0) {
				desc.append("; ");
			}
			
			desc.append("optionally one of (").append(describeOneOfBranches(complex)).append(")");
		}
		return desc.toString();
	}

	/**
	 * Adds the columns of the select items to the query.
	 * 
	 * @throws ProtocolException
	 */
	protected void collectSelectItems() throws ProtocolException {
		// Track one column per depth, preferring non-inline type columns
		Hashtable<Integer, ColumnDefinition2> visitedDepth = new Hashtable<Integer, ColumnDefinition2>();
		// Starts at the deepest level; each real selected column lowers it to its own depth, and
		// levels above the lowest selected depth get no placeholder column.
		int minDepthFromProjectRequest = depthToPath.size();
		for (Expression2 exp : statement.getSelectItems()) {
			// Plain column references, but not *, are added directly. Non-real columns are skipped
			// and are not recorded as clauses either.
			if (exp instanceof ColumnRef && !(exp instanceof StarItem)) {
				ColumnDefinition2 column = Names.findColumn(exp.getColumnName(), columns);
				if (isRealColumn(column)) {
					// A column without other:depth belongs to the deepest level.
					int depth = StringUtils.toInt(column.getProperty("other:depth"), depthToPath.size());
					minDepthFromProjectRequest = Math.min(depth, minDepthFromProjectRequest);
					
					ColumnDefinition2 existing = visitedDepth.get(depth);
					if (existing == null) {
						visitedDepth.put(depth, column);
					}
					else if (isInlineFragment(existing) && !isInlineFragment(column)) {
						// Prefer non-inline type
						visitedDepth.put(depth, column);
					}
					addColumn(column);
				}
				continue;
			}
			
			// Any other select expression is left to the caller unless the subclass says the query
			// handles it.
			if (!includeSelectItem(exp)) {
				GraphQlUtils.addClause(clauses, ClauseKind.SelectListItem, exp);
			}
		}
		
		// Fill some dummy columns at levels that are not touched
		for (int depth = 1; depth <= depthToPath.size(); ++depth) {
			choosePathForDepth(visitedDepth, minDepthFromProjectRequest, depth);
		}
		
		// When the deepest level is represented by an inline fragment column, __typename is also
		// queried at that level's path.
		ColumnDefinition2 leaf = visitedDepth.get(depthToPath.size());
		if (leaf != null && isInlineFragment(leaf)) {
			query.query(joinPaths(depthToPath.get(depthToPath.size()), "__typename"));
		}
	}

	protected void choosePathForDepth(Hashtable<Integer, ColumnDefinition2> visitedDepth, int minDepthFromProjectRequest, int depth) throws ProtocolException {
		// Picks the best-ranked real column at this depth: rank 0 has no possible paths and is not
		// inline, 1 has no possible paths, 2 is not inline, 3 is the rest. For example, a rank 2
		// candidate is replaced by a later rank 0 one, which also ends the scan. Ties keep the
		// earlier column; if none is found the level stays unfilled.
		if (depth >= minDepthFromProjectRequest && !visitedDepth.containsKey(depth)) {
			// No column has appeared at a specific level. 
			// We need to include one for making the query valid. So find one from columns.
			// 1. Prefer columns without possible paths
			// 2. Prefer non-inline type columns
			ColumnDefinition2 bestCandidate = null;
			int candidateQualityScore = Integer.MAX_VALUE;
			for (int addition = 0; addition < columns.size(); ++addition) {
				ColumnDefinition2 item = columns.get(addition);
				if (!isRealColumn(item)) { 
					continue;
				}
				
				int itemDepth = StringUtils.toInt(item.getProperty("other:depth"), depthToPath.size());
				if (itemDepth == depth) {
					boolean hasPossibleParents = !StringUtils.isEmpty(item.getProperty("other:possiblePaths"));
					boolean isInline = isInlineFragment(item);
					
					// Rank the quality higher if it does not have possible parents.
					// Then, rank the quality higher if it is not inline
					int rank = 0;

					if (!hasPossibleParents && !isInline) {
						rank = 0;
					}
					else if (!hasPossibleParents) {
						rank = 1;
					}
					else if ( !isInline) {
						rank = 2;
					}
					else {
						rank = 3;
					}
					
					if (rank < candidateQualityScore) {
						bestCandidate = item;
						candidateQualityScore = rank;
						if (candidateQualityScore == 0) {
							break;
						}
					}
				}
			}
			if (bestCandidate != null) {
				addColumn(bestCandidate);
				visitedDepth.put(depth, bestCandidate);
			}
		}
	}
	
	protected boolean isInlineFragment(ColumnDefinition2 column) throws ProtocolException {
		// Inline fragment columns are the ones whose relative path begins with "... on ".
		return StringUtils.startsWith(column.getProperty("other:relativePath"), "... on ", false);
	}
	
	public static boolean isRealColumn(ColumnDefinition2 column) {
		// Missing mirror or pseudo properties count as false, so such a column is real.
		boolean isMirror = StringUtils.toBoolean(column.getProperty("other:mirror"), false);
		boolean isPseudo = StringUtils.toBoolean(column.getProperty("IsPseudoColumn"), false);
		return !isMirror && !isPseudo;
	}
	
	public abstract int getPageSizeLimit() throws ProtocolException;
	public abstract void addPaginationPath(String path, int depth, String pageSizeArgumentName, String fullPath) throws ProtocolException;
	
	/**
	 * Default: every select expression is considered handled by the query.
	 */
	public boolean includeSelectItem(Expression2 item) throws ProtocolException {
		return true;
	}
	
	public boolean includeOrderBy(OrderItem orderBy) throws ProtocolException {
		// True when the ordered column has a non-empty other:orderBy property.
		return !StringUtils.isEmpty(columns.find(orderBy.getColumnName()).getProperty("other:orderBy"));
	}
	
	protected FilterCompiler newCriteriaBuilder() throws ProtocolException {
		return new FilterCompiler(columns);
	}
	
	public Hashtable<ClauseKind, List<Object>> getClauses() {
		return clauses;
	}
	
	public Hashtable<Object, Object> getVariables() {
		return variables;
	}
	
	/**
	 * Call after buildQuery. Variables are already in jsonBuilder, and the query text is added
	 * here along with the operation name when one is set.
	 */
	public String buildJson() throws ProtocolException {
		String operationName = settings.getProperty("QueryOperationName");
		query.setOperationName(operationName);
		jsonBuilder.put("/json/query", query.build(useColumnAlias), JsonFormat.STRING);
		
		if (!StringUtils.isEmpty(operationName)) {
			jsonBuilder.put("/json/operationName", operationName, JsonFormat.STRING);
		}
		
		return jsonBuilder.toString();
	}

	public GraphQLQueryBuilder getQuery() {
		return query;
	}
	
	public ArrayList<String> getNodePaths() {
		return nodePaths;
	}
	
	public Hashtable<String, String> getColumnPaths() {
		return columnPaths;
	}
	public SelectFields getExtraInfo() {
		return extraInfo;
	}
	
	public FieldCollector getColumns() {
		return columns;
	}
	

	/**
	 * Resolves which argument columns a column needs. Each possiblePaths key is split on "." and
	 * every part but the last is an argument name: "a.b.path" names a and b. It records the
	 * shortest key with more than one part, and for each argument name the shortest key containing
	 * it. It then builds a filter set for each key the WHERE columns satisfy. Finally it throws
	 * when arguments are missing, or else merges the argument criteria into criteriaColumns and
	 * maps each argument field to its level.
	 */
	private void applyPossiblePaths(ColumnDefinition2 column, String path) throws ProtocolException {
		String possiblePathsExtraInfo = column.getProperty("other:possiblePaths");
		if (StringUtils.isEmpty(possiblePathsExtraInfo)) {
			return;
		}
		
		ValueMap paths = GraphQlUtils.parseValueMap(possiblePathsExtraInfo);
		
		Enumeration<String> e = StringUtils.sortedKeys(paths.getDepths());
		
		ArrayList<PathFilterSet> possibleParents = new ArrayList<PathFilterSet>();
		HashMap<String, String[]> segmentsByArgumentName = new HashMap<String, String[]>();
		
		String[] shortestPath = null;
		while (e.hasMoreElements()) {
			String possibleParentPath = e.nextElement();
			String[] parts = StringUtils.tokenize(possibleParentPath, true, ".", true);
			if (parts.length > 1 && (shortestPath == null || parts.length < shortestPath.length)) {
				shortestPath = parts;
			}
			for (int i = 0; i < parts.length - 1; i++) {
				String key = StringUtils.toLower(parts[i]);
				String[] existingSegments = segmentsByArgumentName.get(key);
				if (existingSegments == null || parts.length < existingSegments.length) {
					segmentsByArgumentName.put(key, parts);
				}
			}
			
			// Only keys for which fromMap yields a set count as satisfied parents.
			PathFilterSet parent = PathFilterSet.fromMap(false, 0, possibleParentPath, paths.get(possibleParentPath), whereColumns, false);
			if (parent != null) {
				possibleParents.add(parent);
			}
		}
		
		// No satisfied parent means arguments are required.
		boolean needsArguments = possibleParents.isEmpty();
		PathFilterSet mergedParent = possibleParents.isEmpty() ? null : PathFilterSet.merge(possibleParents);
		
		ArrayList<String> providedArgumentNames = new ArrayList<String>();
		
		if (whereColumns != null) {
			Enumeration<Criterion> criteria = StringUtils.keys(whereColumns);
			while (criteria.hasMoreElements()) {
				Criterion predicate = criteria.nextElement();
				String columnName = StringUtils.toLower(whereColumns.get(predicate).getName());
				
				if (segmentsByArgumentName.containsKey(columnName)) {
					if (!providedArgumentNames.contains(columnName)) {
						providedArgumentNames.add(columnName);
					}
					
					// A WHERE criterion on an argument name that the merged set does not contain
					// also makes arguments required.
					if (mergedParent != null && !mergedParent.getEntries().containsKey(predicate)) {
						// column mismatch
						needsArguments = true;
					}
				}
			}
		}
		
		if (needsArguments) {
			// Which parents have match?
			ArrayList<String[]> relevantParents = new ArrayList<String[]>();
			// The message lists the arguments of the shortest key when none were given, or else of
			// the shortest keys for the names that were given, without case-insensitive repeats
			// and keeping the first spelling. With keys "a.b.path" and "c.path" and no WHERE
			// match, it lists "a, b".
			if (providedArgumentNames.isEmpty()) {
				if (shortestPath != null) {
					relevantParents.add(shortestPath);
				}
			}
			else {	
				for (String key : providedArgumentNames) {
					String[] segments = segmentsByArgumentName.get(key);
					relevantParents.add(segments);
				}   
			}   
			
			HashSet<String> visited = new HashSet<String>();
			StringBuilder builder = new StringBuilder();
			for (String[] segments : relevantParents) {
				for (int i = 0; i < segments.length - 1; i++) {
					String lower = StringUtils.toLower(segments[i]);
					if (!visited.contains(lower)) {
						visited.add(lower);
						
						if (builder.length() > 0) {
							builder.append(", ");
						}
						builder.append(segments[i]);
					}
				}
			}
			
			throw ExceptionFactory.fromError(new ErrorInfo2.Builder()
				.format("The column '{0}' requires additional GraphQL argument columns. Specify at least ({1}) in the WHERE clause.",
				column.getName(),
				builder.toString())
				.code(393218)
				.build());
		}
		
		// Created here when loadPaths found no root path entries.
		if (criteriaColumns == null) {
			criteriaColumns = new HashMap<Criterion, ColumnDefinition2>();
		}
		
		String oneOfGroupsDef = column.getProperty("other:oneOfGroups");
		if (!StringUtils.isEmpty(oneOfGroupsDef)) {
			// The oneOf filtering runs on the merged set before its criteria are copied, so
			// dropped branches never reach criteriaColumns.
			applyOneOfGroups(mergedParent, OneOfDefinition.parse(oneOfGroupsDef));
		}
		
		// mergedParent is non-null here, because an empty parent list always sets needsArguments
		// and throws above.
		HashMap<Criterion, ColumnDefinition2> munged = mergedParent.getEntries();
		StringUtils.putAll(criteriaColumns, munged);
		
		// Number of "/" segments in the column's relative path, or in its name when no relative
		// path is set.
		int fieldDepth = StringUtils.tokenize(StringUtils.ifEmpty(column.getProperty("other:relativePath"), column.getName()), true, "/", true).length;
		Enumeration<Criterion> keys = StringUtils.keys(munged);
		while (keys.hasMoreElements()) {
			ColumnDefinition2 argumentField = munged.get(keys.nextElement());
			
			int argumentFieldDepth = StringUtils.tokenize(argumentField.getProperty("other:argumentFieldPath"), true, "/", true).length;
			
			// Walk up to the level the argument belongs to
			String joinedPath = path;
			// Walks up one level per segment the argument field sits above the column. For a
			// column path "x/a/b/c" with a relative path of 3 segments and an argument field path
			// of 1 segment, two steps give "x/a".
			for (int i = argumentFieldDepth; i < fieldDepth; i++) {
				joinedPath = parentPath(joinedPath);
			}
			
			columnToPath.put(argumentField, joinedPath);
		}
	}
	
	/**
	 * Builds a filter set for each key of the table's path info that the WHERE columns satisfy,
	 * flagging keys ending in "path". It merges the sets sharing the same relative path, applies
	 * the table's oneOf groups, and takes the last set after sorting as the root path and its
	 * criteria. validateRequiredPaths then throws if no root path was found.
	 */
	protected void loadPaths() throws ProtocolException {
		ValueMap values = GraphQlUtils.getPathInfo(extraInfo);
		whereColumns = getWhereColumns();

		// All the paths that can result in a collection of PathFilterSets
		ArrayList<PathFilterSet> allPaths = new ArrayList<PathFilterSet>();
		
		HashMap<String, Integer> map = values.getDepths();
		// Sorted keys give a fixed processing order.
		Enumeration<String> keys = StringUtils.sortedKeys(map);
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Integer depthFromConfig = map.get(key);
			boolean isPath = StringUtils.endsWith(key, "path");
			
			String value = values.get(key);
			PathFilterSet resolvedCollection = PathFilterSet.fromMap(isPath, depthFromConfig, key, value, whereColumns, strictPaths);
			if (resolvedCollection != null) {
				allPaths.add(resolvedCollection);
			}
		}
		
		// Collect the path filter sets into their corresponding path
		HashMap<String, ArrayList<PathFilterSet>> collectionByPath = new HashMap<String, ArrayList<PathFilterSet>>();
		for (PathFilterSet collection : allPaths) {
			// Paths are compared with surrounding slashes removed, so "/a/b" and "a/b/" fall into
			// one group.
			String relativePath = StringUtils.trimChars(StringUtils.normalize(collection.getPath()), "/");
			
			if (!collectionByPath.containsKey(relativePath)) {
				collectionByPath.put(relativePath, new ArrayList<PathFilterSet>());
			}
			collectionByPath.get(relativePath).add(collection);
		}
		
		ArrayList<PathFilterSet> uniqueCollection = new ArrayList<PathFilterSet>();
		Enumeration<String> paths = StringUtils.keys(collectionByPath);
		while (paths.hasMoreElements()) {
			uniqueCollection.add(PathFilterSet.merge(collectionByPath.get(paths.nextElement())));
		}
		
		// Apply the "oneOf" groups to each path
		String oneOfGroupsDef = extraInfo.getProperty("other:oneOfGroups");
		if (!StringUtils.isEmpty(oneOfGroupsDef) && !uniqueCollection.isEmpty()) {
			OneOfDefinition oneOfGroups = OneOfDefinition.parse(oneOfGroupsDef);
			for (PathFilterSet oneColl : uniqueCollection) {
				applyOneOfGroups(oneColl, oneOfGroups);
			}
		}
		
		// Use the last path after sorting
		if (!uniqueCollection.isEmpty()) {
			StringUtils.sort(uniqueCollection, PathFilterSet.comparator);
			PathFilterSet preferredPath = uniqueCollection.get(uniqueCollection.size() - 1);
			
			rootPath = preferredPath.getPath();
			criteriaColumns = preferredPath.getEntries();
		}

		validateRequiredPaths(values);
	}
	
	/**
	 * Returns the columns used in the WHERE clause, or null if there is no WHERE clause.
	 */
	protected HashMap<Criterion, ColumnDefinition2> getWhereColumns() throws ProtocolException {
		// Uses a fresh compiler with no writers attached, so only criteria are collected: both its
		// conditions and its indexed entries.
		HashMap<Criterion, ColumnDefinition2> result = null;
		
		Condition condition = statement.getCondition();
		if (condition != null) {
			FilterCompiler compiler = newCriteriaBuilder();
			compiler.splitCondition(condition, false);
			result = new HashMap<Criterion, ColumnDefinition2>();
			StringUtils.putAll(result, compiler.getConditions());
			StringUtils.putAll(result, compiler.getIndexed());
		}
		
		return result;
	}
	
	protected void validateRequiredPaths(ValueMap values) throws ProtocolException {
		// Returns when a root path was found; otherwise it always throws.
		if (!StringUtils.isEmpty(rootPath)) {
			return;
		}
		
		String[] possibleRequirements = values.findKeys("*.path");
		StringBuilder result = new StringBuilder();
		
		for (String path : possibleRequirements) {
			// Drops the trailing ".path" (5 characters). For example, keys "id.path" and
			// "owner.name.path" produce "At least (id) OR (owner AND name) must be specified...".
			String argumentsPropName = path.substring(0, path.length() - 5);
			if (result.length() > 0) {
				result.append(" OR ");
			}
			
			String[] arguments = StringUtils.split(argumentsPropName, ".");
			result.append("(").append(StringUtils.join(" AND ", arguments)).append(")");
		}
		
		throw ExceptionFactory.fromError(new ErrorInfo2.Builder()
			.message("At least " + result + " must be specified in the query criteria.")
			.code(393218)
			.build());
	}
	
	/**
	 * Determines the path of each depth and the pagination paths from the
	 * schema file's extra information.
	 * 
	 * @throws ProtocolException
	 */
	private void parsePaths() throws ProtocolException {
		loadPaths();
		
		// rootPath is non-empty here because loadPaths throws otherwise. Worked trace for
		// "users/edges/node/... on Admin/posts/nodes": depth 1 is "users/edges/node" with
		// pagination path "users". Depth 2 is "users/edges/node/... on Admin", still with
		// pagination path "users". Depth 3 is "users/edges/node/... on Admin/posts/nodes" with
		// pagination path ".../posts".
		String[] pathElements = StringUtils.splitPath(rootPath, true, "/");
		
		int currentPaginationLevel = 1;
		int currentDepth = 1;
		StringBuilder join = new StringBuilder();
		
		ValueMap paginationElements;
		String paginationObjectPath = extraInfo.getProperty("other:paginationObjects");
		if (!StringUtils.isEmpty(paginationObjectPath)) {
			paginationElements = GraphQlUtils.parseValueMap(paginationObjectPath);
		}
		else {
			paginationElements = RecordFactory.emptyValueMap();
		}

		for (int i = 0; i < pathElements.length; i++) {
			join.append(pathElements[i]);
			
			String currentPath = join.toString();
			this.depthToPaginationPath.put(currentDepth, currentPath);
			
			// The pagination check sees the bare segment and the path before edges/node or nodes
			// is appended; the level counter advances only on a match.
			if (tryAddPagination(currentPaginationLevel, currentPath, pathElements[i], currentDepth, paginationElements)) {
				currentPaginationLevel++;
			}
			
			// Handle both Connection and List structures
			// Skip the nodes/edges/node structure as needed
			if (i + 2 < pathElements.length && pathElements[i + 1].equals("edges") && pathElements[i + 2].equals("node")) {
				// Skip both 'edges' and 'node' levels 
				join.append("/edges/node");
				i += 2;
			} else if (i + 1 < pathElements.length && pathElements[i + 1].equals("nodes")) {
				// Handle list structure
				join.append("/nodes");
				i += 1;
			}
			
			String path = join.toString();
			depthToPath.put(currentDepth, path);
			join.append("/");
			currentDepth++;
			// Each following inline fragment segment adds its own depth, keeping the enclosing
			// pagination path.
			while (i + 1 < pathElements.length && pathElements[i + 1].startsWith("... on ")) {
				this.depthToPaginationPath.put(currentDepth, currentPath);
				join.append(pathElements[i + 1]);
				path = join.toString();
				depthToPath.put(currentDepth, path);
				join.append("/");
				currentDepth++;
				i++;
			}
		}
		
		collectNodePaths(pathElements);
	}

	protected boolean tryAddPagination(int currentPaginationLevel, String fullPath, String segment, int currentDepth, ValueMap paginationElements) throws ProtocolException {
		// On a match the path is recorded under the pagination level, in the ordered list and with
		// a PaginationDetector, and true is returned.
		if (!hasPaginationPath(paginationElements, segment, currentDepth)) {
			return false;
		}
		
		paginationPathsByDepth.put(currentPaginationLevel, fullPath);
		paginationPathList.add(fullPath);
		
		this.paginationInfoByDepth.put(currentPaginationLevel, new PaginationDetector(segment, paginationElements));
		return true;
	}

	/**
	 * Records each prefix of the path, skipping empty and inline fragment segments. For
	 * "users/edges/node/... on Admin/posts" this gives "users", "users/edges", "users/edges/node"
	 * and "users/edges/node/posts", and the last one becomes rootArrayPath.
	 */
	protected void collectNodePaths(String[] pathElements) throws ProtocolException {
		StringBuilder join = new StringBuilder();
		for (String element : pathElements) {
			if (StringUtils.isEmpty(element) || element.startsWith("... on")) {
				continue;
			}
			
			join.append(element);
			nodePaths.add(join.toString());
			join.append("/");
		}
		
		// The loop leaves a trailing slash whenever it appended anything, so it is trimmed; with
		// no segments rootArrayPath is empty.
		if (join.length() > 0 && join.charAt(join.length() - 1) == '/') {
			rootArrayPath = join.substring(0, join.length() - 1);
		}
		else {
			rootArrayPath = join.toString();
		}
	}
	
	private ArrayList<ComplexityCost> createPageSizeFactors(int elementsToGenerate) {
		ArrayList<ComplexityCost> result = new ArrayList<ComplexityCost>();
		String weightDefinition = extraInfo.getProperty("other:pageSizeWeights");
		// Weights split on ":" are used only with more than one level, one ComplexityCost per
		// weight: "4:2:1" gives three factors. A non-numeric weight throws NumberFormatException.
		if (!StringUtils.isEmpty(weightDefinition) && elementsToGenerate > 1) {
			String[] weights = StringUtils.split(weightDefinition, ":");
			for (String weight : weights) {
				result.add(new ComplexityCost(Integer.parseInt(weight), 1));
			}
		}
		else {
			// Without weights each factor is the previous one plus (1, 0), starting from (1, 1).
			result.add(new ComplexityCost(1, 1));
			for (int i = 1; i < elementsToGenerate; ++i) {
				result.add(result.get(i - 1).add(new ComplexityCost(1, 0)));
			}
		}
		return result;
	}
	
	
	protected void addColumn(ColumnDefinition2 column) throws ProtocolException {
		addColumnPath(column, useColumnAlias);
	}
	
	/**
	 * Builds the field path, checks and attaches the column's path arguments (which may throw),
	 * then adds either a fragment spread or a plain field, and finally records the path-to-column
	 * mapping.
	 */
	protected void addColumnPath(ColumnDefinition2 column, boolean useAlias) throws ProtocolException {
		String path = buildColumnPath(depthToPath, column, useAlias);
		
		// Add path arguments if any
		applyPossiblePaths(column, path);
		
		String fragment = column.getProperty("other:fragment");
		if (!StringUtils.isEmpty(fragment)) {
			try {
				// The second space-separated word of the fragment is its name, e.g. "F" in
				// "fragment F on T {...}". Any failure, such as fewer than two words, is reported
				// as an invalid fragment.
				String variableName = StringUtils.split(fragment, " ")[1];
				query.addFragmentSpread(path + "/" + variableName);
				query.addFragment(variableName, fragment);
			}
			catch(Exception e) {
				throw ExceptionFactory.fromError(new ErrorInfo2("The fragment other:other:fragment"+
						"\""+fragment+"\""+" is not correct."));
			}
		}
		else {
			query.query(path);
		}
		
		mapColumnPath(path, column);
	}
	
	protected void mapColumnPath(String path, ColumnDefinition2 column) throws ProtocolException {
		columnPaths.put(normalizePath(path), column.getName());
	}

	protected static String buildColumnPath(Hashtable<Integer, String> ancestors, ColumnDefinition2 column, boolean useAlias) throws ProtocolException {
		String columnName = column.getName();
		
		// A column without other:depth is placed under the deepest level.
		String parentPath = ancestors.get(StringUtils.toInt(column.getProperty("other:depth"), ancestors.size()));
		String relativePath = StringUtils.ifEmpty(column.getProperty("other:relativePath"), columnName);
		
		if (useAlias) {
			// Worked example: relative path "email" with parent "users/edges/node" becomes
			// "users/edges/node/<alias>:email", where the alias comes from StringUtils.toAlias of
			// the column name.
			relativePath = resolvePath(relativePath, columnName);
		}
		
		return joinPaths(parentPath, relativePath);
	}
	
	public static String resolvePath(String relativePath, String columnName) {
		// Splits off the last segment. "a/b" gives parent "a" and field "b"; a single segment
		// gives an empty parent and a leading "/" that joinPaths later trims. A field that already
		// contains ":" is returned unchanged.
		String parentPath = parentPath(relativePath);
		String field = StringUtils.trimChars(relativePath.substring(relativePath.indexOf(parentPath) + parentPath.length()), "/");
		
		if (!field.contains(":")) {
			String alias = StringUtils.toAlias(columnName);
			relativePath = parentPath + "/" + alias + ":" + field;
		}
		
		return relativePath;
	}
	
	public static String normalizePath(String path) {
		// Trim the alias part
		String[] segments = StringUtils.tokenize(path, true, "/", true);
		StringBuilder result = new StringBuilder();
		for (String segment : segments) {
			int colonOffset = segment.indexOf(":");
			String aliasName = segment.substring(colonOffset + 1 /* skip the colon */);
			String originalName = segment.substring(0, Math.max(colonOffset, 0));
			
			if (result.length() > 0) {
				result.append("/");
			}
			result.append(StringUtils.ifEmpty(originalName, aliasName));
		}
		return GraphQlUtils.canonicalPath(result.toString());
	}
	
	protected void addVariableArgument(String path, String variableName, int variableType, String variableJsonName, String variableType2, String variableParam) throws ProtocolException {
		// With variables, the value goes under /json/variables/<name>, $<name> is declared at the
		// query root with the given type name, and the field argument refers to it. Otherwise the
		// value is placed inline as the argument.
		query.query(path);
		
		if (useVariables && !StringUtils.isEmpty(variableName)) {
			jsonBuilder.put("/json/variables/"+variableName, variableParam, variableType);
			query.addArgument("/", "$"+variableName, variableType2);
			query.addArgument(path, variableJsonName, "$"+variableName);
		}
		else {
			query.addArgument(path, variableJsonName, variableParam);
		}
	}
	
	/**
	 * A segment matches when any pagination key starts with "<segment>."; if "<segment>.depth" is
	 * a positive number, the current depth must equal it too. With "posts.depth" = 3, "posts"
	 * matches only at depth 3.
	 */
	private static boolean hasPaginationPath(ValueMap paginationElements, String columnName, int currentDepth) throws ProtocolException {
		boolean matched = false;
		
		String[] paths = paginationElements.getKeys();
		for (String path : paths) {
			if (!path.startsWith(columnName + ".")) {
				continue;
			}
			
			matched = true;
			break;
		}

		int depth = StringUtils.toInt(paginationElements.get(columnName + "." + "depth"), -1);
		if (depth > 0) {
			matched = matched && currentDepth == depth;
		}
		
		return matched;
	}
	
	public String getRootArrayPath() {
		return rootArrayPath;
	}
	
	public ArrayList<String> getPaginationPaths() {
		return paginationPathList;
	}
	 
	public void setUseVariables(boolean useParameters) {
		this.useVariables = useParameters;
	}
	
	protected static String parentPath(String aliasedPath) {
		// Surrounding slashes are trimmed first, so "a/b/c/" gives "a/b", and a single segment
		// gives an empty string.
		if (StringUtils.isEmpty(aliasedPath)) {
			return "";
		}
		
		String trimmed = StringUtils.trimChars(aliasedPath, "/");
		int terminator = Math.max(0, trimmed.lastIndexOf("/"));
		return trimmed.substring(0, terminator);
	}
	
	public static String joinPaths(String... parts) {
		// Skips null or empty parts and joins the others with single slashes after trimming their
		// surrounding slashes, so ("users/", "", "/email") gives "users/email".
		StringBuilder path = new StringBuilder();
		for (String part : parts) {
			if (StringUtils.isEmpty(part)) {
				continue;
			}
			
			if (path.length() > 0) {
				path.append("/");
			}
			path.append(StringUtils.trimChars(StringUtils.normalize(part), "/"));
		}
		
		return path.toString();
	}
}
