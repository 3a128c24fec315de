package VelviMex;

import java.util.List;

/**
 * An item of a FROM clause: a table ([catalog.][schema.]name), or a nested query, with its
 * alias and the tables joined to it. Immutable; made through {@link Builder}.
 */
class QuerySpec
{
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private JoinNode query;
	private ClauseList<JoinClause> joins = new ClauseList<JoinClause>();
	/** The join a parenthesized item (a JOIN b) AS x holds, or null. */
	private QuerySpec nested;
	private FunctionCall pivot;
	private ClauseList<Expression2> pivotInput;
	private QueryHint hint;
	/** LIMIT and OFFSET of a nested item, or null. */
	private Expression limit;
	private Expression offset;
	/** The columns the item gives (a raw item is its columns or its joins alone), and a function's arguments. */
	private ClauseList<String> columns = new ClauseList<String>();
	private ClauseList<Expression> functionArgs = new ClauseList<Expression>();
	/** The root of a FROM tree, and whether it was merged into the tree. */
	private boolean root;
	private boolean merged;

	protected QuerySpec()
	{
	}

	public static Builder create(String schema, String name, String alias)
	{
		return new Builder(name).withSchema(schema).withAlias(alias);
	}

	public static Builder create(String catalog, String schema, String name, String alias)
	{
		return create(schema, name, alias).withCatalog(catalog);
	}

	/** A table item giving the columns. */
	public static Builder create(String table, String alias, List<String> columns)
	{
		Builder b = new Builder(table).withAlias(alias);
		// The column list is copied into the spec's own list.
		b.spec.columns.addAll(columns);
		return b;
	}

	/** An item of the joins alone, with no table of its own. */
	public static Builder createRaw(ClauseList<JoinClause> joins)
	{
		// This spec has no name, so isTable and isTableRef are false for it.
		Builder b = new Builder(null);
		b.spec.joins.addAll(joins);
		return b;
	}

	/** An item of the columns alone, with no table of its own. */
	public static Builder createRaw(List<String> columns)
	{
		return create(null, null, columns);
	}

	public static Builder forTable(String name)
	{
		return new Builder(name);
	}

	public static Builder fromName(String name)
	{
		return forTable(name);
	}

	public static Builder of(String name)
	{
		return forTable(name);
	}

	public static Builder aliased(String alias)
	{
		return new Builder(null).withAlias(alias);
	}

	/**
	 * A spec from the parts of a query specification (see {@link #getSelectList()}): the FROM item
	 * without its joins; for a nested SELECT, a copy of its query with the select list and WHERE
	 * condition given.
	 */
	public static Builder create(ClauseList<Expression2> selectList, QuerySpec fromList, Condition whereClause)
	{
		Builder b = copyOf(fromList);
		// The joins are dropped, so the spec stands for the FROM item alone.
		b.withJoin(null);
		if (fromList.isView())
		{
			// The SELECT is cloned before its select list and WHERE are set, so fromList's query
			// keeps its own.
			SelectBlock select = (SelectBlock) fromList.query.clone();
			select.setSelectList(selectList);
			select.setWhere(whereClause);
			b.spec.query = select;
		}
		return b;
	}

	/** A spec for a nested query. */
	public static Builder createQuery(JoinNode query)
	{
		Builder b = new Builder(null);
		b.spec.query = query;
		return b;
	}

	public static Builder copyOf(QuerySpec spec)
	{
		Builder b = new Builder(spec.name);
		b.spec.catalog = spec.catalog;
		b.spec.schema = spec.schema;
		b.spec.alias = spec.alias;
		// The nested query, nested spec, pivot, pivot input, hint, limit and offset are shared
		// with the source spec. Only the join, column and argument lists are new.
		b.spec.query = spec.query;
		b.spec.joins.addAll(spec.joins);
		b.spec.nested = spec.nested;
		b.spec.pivot = spec.pivot;
		b.spec.pivotInput = spec.pivotInput;
		b.spec.hint = spec.hint;
		b.spec.limit = spec.limit;
		b.spec.offset = spec.offset;
		b.spec.columns.addAll(spec.columns);
		b.spec.functionArgs.addAll(spec.functionArgs);
		b.spec.root = spec.root;
		b.spec.merged = spec.merged;
		// Marks the joins as copied, so the first withJoin replaces them instead of adding to
		// them.
		b.inherited = true;
		return b;
	}

	public static Builder builder(QuerySpec spec)
	{
		return copyOf(spec);
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getName()
	{
		return name;
	}

	public String getTable()
	{
		return name;
	}

	public String getTableName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	/** The alias, or the table name when there is none: the name columns are qualified with. */
	public String getReferenceName()
	{
		return alias != null ? alias : name;
	}

	/** The table this spec reads. */
	public String getSourceName()
	{
		return name;
	}

	/** The table this spec is joined to (its first join), or null when it joins none. */
	public String getTargetName()
	{
		// Only the first join is named; any later joins are not looked at.
		return joins.isEmpty() ? null : joins.get(0).getSpec().getName();
	}

	public boolean isTable()
	{
		return name != null;
	}

	public boolean isSubquery()
	{
		return query != null;
	}

	public boolean isJoin()
	{
		return !joins.isEmpty();
	}

	/** True for a nested set operation (UNION, ...). */
	public boolean isUnion()
	{
		return query instanceof UnionNode;
	}

	/** A copy of the spec. */
	@Override
	public Object clone()
	{
		// The clone has new join, column and argument lists, but it shares the nested query and
		// the other parts.
		return copyOf(this).build();
	}

	/** True for a temporary table: #name or table#TEMP. */
	public boolean isTemporary()
	{
		// A # anywhere in the name counts, so names like Orders#BATCH are temporary too.
		return name != null && name.contains("#");
	}

	public JoinNode getSubQuery()
	{
		return query;
	}

	public ClauseList<JoinClause> getJoins()
	{
		return joins;
	}

	/**
	 * The joins seen as a chain: the first join, whose spec carries the joins that follow it (and
	 * so on); null when the spec joins nothing. {@link Builder#withJoin} takes such a chain back.
	 */
	public TableReference getJoin()
	{
		// The chain starts at index 0 of the joins.
		return joins.isEmpty() ? null : TableReference.chain(joins, 0);
	}

	/** The first join as a link of the chain (see {@link #getJoin()}), or null. */
	public TableReference getJoinClause()
	{
		return getJoin();
	}

	/** The join a parenthesized item wraps (see {@link #getNested()}), or null. */
	public QuerySpec getOuterSpec()
	{
		return nested;
	}

	/** The select list of a nested SELECT; null for a table, whose rows are all its columns. */
	public ClauseList<Expression2> getSelectList()
	{
		// Only a nested SELECT has a select list. A table, union or join gives null.
		return isView() ? getSelectNode().getSelectList() : null;
	}

	/** The item the rows come from: this spec without its joins. */
	public QuerySpec getFromList()
	{
		return copyOf(this).withJoin(null).build();
	}

	/** The WHERE condition of a nested SELECT, or null. */
	public Condition getWhereClause()
	{
		return isView() ? getSelectNode().getCondition() : null;
	}

	/** The GROUP BY of a nested SELECT, or null. */
	public ClauseList<Expression2> getGroupBy()
	{
		return isView() ? getSelectNode().getGroupBy() : null;
	}

	/** The HAVING condition of a nested SELECT, or null. */
	public Condition getHaving()
	{
		return isView() ? getSelectNode().getHaving() : null;
	}

	/** The ORDER BY of a nested SELECT, or null. */
	public ClauseList<OrderItem> getOrderBy()
	{
		return isView() ? getSelectNode().getOrderBy() : null;
	}

	/** True for a parenthesized item that holds a join: (a JOIN b) AS x. */
	public boolean isNested()
	{
		return nested != null;
	}

	/** The PIVOT applied to the rows of this nested query (see {@link PivotRowSet}), or null. */
	public FunctionCall getPivot()
	{
		return pivot;
	}

	/** What the PIVOT reads of the rows: its aggregate and the pivoted column. */
	public ClauseList<Expression2> getPivotInput()
	{
		return pivotInput;
	}

	/** The join inside a nested item, or null. */
	public QuerySpec getNested()
	{
		return nested;
	}

	public QuerySpec getBlock()
	{
		return nested;
	}

	public QuerySpec getSubquery()
	{
		return nested;
	}

	/** True for a nested query that is a SELECT: its columns are the items of {@link #getSelectNode()}. */
	public boolean isView()
	{
		return query instanceof SelectBlock;
	}

	public SelectBlock getSelectNode()
	{
		return (SelectBlock) query;
	}

	/** The nested query the rows come from, or null. */
	public JoinNode getSource()
	{
		return query;
	}

	/** True for a table of the source (not a nested query or join). */
	public boolean isTableRef()
	{
		return name != null && query == null && nested == null;
	}

	/** The parser makes no table-function items. */
	public boolean isFunctionSource()
	{
		return false;
	}

	/** The parser makes no VALUES items. */
	public boolean isValuesSource()
	{
		return false;
	}

	/** The items of the FROM clause this spec stands for: itself without its joins, then the joined items. */
	public ClauseList<QuerySpec> getSources()
	{
		ClauseList<QuerySpec> list = new ClauseList<QuerySpec>();
		Builder self = copyOf(this);
		self.withJoin(null);
		// A spec without joins is listed as itself; otherwise a copy without joins is listed.
		// Either way each FROM item appears once.
		list.add(joins.isEmpty() ? this : self.build());
		for (JoinClause join : joins)
			list.add(join.getSpec());
		return list;
	}

	public ClauseList<QuerySpec> getJoinedSources()
	{
		return getSources();
	}

	public ClauseList<String> getColumns()
	{
		return columns;
	}

	public ClauseList<Expression> getFunctionArgs()
	{
		return functionArgs;
	}

	public boolean isRoot()
	{
		return root;
	}

	public boolean isMerged()
	{
		return merged;
	}

	public QueryHint getHint()
	{
		return hint;
	}

	public Expression getLimit()
	{
		return limit;
	}

	public Expression getOffset()
	{
		return offset;
	}

	/** Visits this spec (or the blocks of its nested query) and the joined specs. */
	public void accept(Visitor visitor) throws Exception
	{
		// A nested query is visited through its blocks, so visitor.visit never gets this spec in
		// that case.
		if (query != null)
			query.accept(visitor);
		else
			visitor.visit(this);
		for (JoinClause join : joins)
			join.getSpec().accept(visitor);
	}

	/** The qualified name, each part quoted with q. */
	public String toQuotedString(char q)
	{
		StringBuilder buf = new StringBuilder();
		// Catalog and schema are written only when set. The name is always written, so a null name
		// throws in quote.
		for (String part : new String[] { catalog, schema })
		{
			if (part != null)
				buf.append(quote(part, q)).append('.');
		}
		return buf.append(quote(name, q)).toString();
	}

	static String quote(String part, char q)
	{
		// [ closes with ], and any other quote closes with itself. A closing character inside the
		// part is doubled, so quote("a]b", '[') gives [a]]b].
		char close = q == '[' ? ']' : q;
		return q + part.replace(String.valueOf(close), "" + close + close) + close;
	}

	/** A name as SQL text: as is when it is a plain word, else in double quotes. */
	static String name(String part)
	{
		// A plain name is an @@ variable, or a word of letters, digits, _, # and $ that does not
		// start with a digit and is not a keyword. Anything else is double quoted, so my col gives
		// "my col".
		return part.matches("@@[A-Za-z_][A-Za-z0-9_.]*|[A-Za-z_#$][A-Za-z0-9_#$]*") && !UseParser.isKeyword(part) ? part : quote(part, '"');
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		// A nested query or join prints in parentheses, and the catalog, schema and name are left
		// out.
		if (query != null)
			buf.append('(').append(query).append(')');
		else if (nested != null)
			buf.append('(').append(nested).append(')');
		else
		{
			for (String part : new String[] { catalog, schema })
			{
				if (part != null)
					buf.append(name(part)).append('.');
			}
			if (name != null)
				buf.append(name(name));
		}
		if (alias != null)
			buf.append(" AS ").append(name(alias));
		for (JoinClause join : joins)
			buf.append(' ').append(join);
		return buf.toString();
	}

	/**
	 * Builds a {@link QuerySpec}.
	 */
	static class Builder
	{
		private final QuerySpec spec = new QuerySpec();
		/** True while the joins are those copied from another spec: the first withJoin replaces them. */
		private boolean inherited;

		public Builder(String name)
		{
			spec.name = name;
		}

		public Builder withName(String name)
		{
			spec.name = name;
			return this;
		}

		public Builder withSchema(String schema)
		{
			spec.schema = schema;
			return this;
		}

		public Builder withCatalog(String catalog)
		{
			spec.catalog = catalog;
			return this;
		}

		public Builder withAlias(String alias)
		{
			spec.alias = alias;
			return this;
		}

		/**
		 * Adds a join. On a builder copied from a spec, the first call replaces the copied joins
		 * (null leaves none). A join whose spec carries joins of its own (a chain, see
		 * {@link QuerySpec#getJoin()}) is added as the join of the bare spec followed by those.
		 */
		public Builder withJoin(JoinClause join)
		{
			if (inherited)
			{
				// Copied joins are dropped on the first call, even when that call passes null.
				spec.joins.clear();
				inherited = false;
			}
			if (join == null)
				return this;
			QuerySpec joined = join.getSpec();
			if (joined.joins.isEmpty())
			{
				spec.joins.add(join);
				return this;
			}
			// The joined spec is added without its joins, and each of its joins is then added
			// after it in order. For example, a JOIN (b JOIN c) gives the joins b, then c.
			Builder bare = copyOf(joined);
			bare.withJoin(null);
			// The new clause keeps the join's type, condition, alias and hints.
			spec.joins.add(new JoinClause(join.getJoinType(), bare.build(), join.getCondition(), join.getAlias(), join.getHints()));
			for (JoinClause next : joined.joins)
				withJoin(next);
			return this;
		}

		public Builder withPivot(FunctionCall pivot, ClauseList<Expression2> input)
		{
			spec.pivot = pivot;
			spec.pivotInput = input;
			return this;
		}

		public Builder withNested(QuerySpec nested)
		{
			spec.nested = nested;
			return this;
		}

		public Builder withOuterSpec(QuerySpec nested)
		{
			return withNested(nested);
		}

		/** Sets the GROUP BY of the nested SELECT (on a copy of its query); a table has none. */
		public Builder withGroupBy(ClauseList<Expression2> groupBy)
		{
			SelectBlock select = select();
			if (select != null)
				select.setGroupBy(groupBy);
			return this;
		}

		/** Sets the HAVING condition of the nested SELECT (on a copy of its query). */
		public Builder withHaving(Condition having)
		{
			SelectBlock select = select();
			if (select != null)
				select.setHaving(having);
			return this;
		}

		/** Sets the ORDER BY of the nested SELECT (on a copy of its query). */
		public Builder withOrderBy(ClauseList<OrderItem> orderBy)
		{
			SelectBlock select = select();
			if (select != null)
				select.setOrderBy(orderBy);
			return this;
		}

		/** A copy of the nested SELECT, which takes the spec's place, or null when the spec is none. */
		private SelectBlock select()
		{
			if (!spec.isView())
				return null;
			// Every call clones the query, so the setters never touch the SELECT the spec was
			// copied from.
			spec.query = (SelectBlock) spec.query.clone();
			return (SelectBlock) spec.query;
		}

		public Builder withBlock(QuerySpec nested)
		{
			return withNested(nested);
		}

		public Builder withHint(QueryHint hint)
		{
			spec.hint = hint;
			return this;
		}

		public Builder withFunctionArgs(ClauseList<Expression> args)
		{
			// The argument list is stored as ClauseList.copyOf gives it.
			spec.functionArgs = ClauseList.copyOf(args);
			return this;
		}

		/** Makes the item the root of its FROM tree, merged into it or not. */
		public Builder asRoot(boolean merged)
		{
			spec.root = true;
			spec.merged = merged;
			return this;
		}

		public Builder withLimit(Expression limit)
		{
			spec.limit = limit;
			return this;
		}

		public Builder withOffset(Expression offset)
		{
			spec.offset = offset;
			return this;
		}

		public Builder withJoinClause(JoinClause join)
		{
			return withJoin(join);
		}

		public Builder withJoinNode(JoinNode query)
		{
			spec.query = query;
			return this;
		}

		public QuerySpec normalize()
		{
			return build();
		}

		public QuerySpec build()
		{
			// build returns a copy, so later calls on this builder never change a spec already
			// built.
			QuerySpec built = copyOf(spec).spec;
			return built;
		}
	}
}
