package VelviMex;

import java.util.Hashtable;

/**
 * A parsed statement or query block: the table it works on, its WHERE condition, its select
 * list (or returned columns) and, for INSERT/UPDATE/UPSERT/EXEC, its assignments.
 */
abstract class QueryBlock extends Node implements TableRef
{
	protected QuerySpec spec;
	protected String alias;
	protected JoinNode table;
	protected String tableName;
	protected Condition condition;
	protected ClauseList<Expression2> selectList = new ClauseList<Expression2>();
	protected ClauseList<Expression2> assignments = new ClauseList<Expression2>();
	/** The temporary table (#name) the rows come from, or null. */
	protected String tempName;
	/** The rows of the nested queries of the block as the engine read them, by the query's SQL text (see SelectEvaluator). */
	protected Hashtable<String, RowSetCursor> resultCache = new Hashtable<String, RowSetCursor>();

	protected QueryBlock(ParseContext context)
	{
		super(context);
	}

	/** Shows the block to the visitor, then passes the table specs to it through {@link #collectTables(Visitor)}. */
	@Override
	public void accept(Visitor visitor) throws Exception
	{
		// The block itself is shown before its specs, so the visitor always meets a block before
		// the tables it holds.
		visitor.visitBlock(this);
		collectTables(visitor);
	}

	public void collectTables(Visitor visitor) throws Exception
	{
		process(visitor);
	}

	/** Visits the spec of the block, its joined specs and the blocks nested in them. */
	public void process(Visitor visitor) throws Exception
	{
		if (spec != null)
			spec.accept(visitor);
	}

	@Override
	public Object clone()
	{
		QueryBlock copy = (QueryBlock) super.clone();
		copy.copyFrom(this);
		return copy;
	}

	protected void copyFrom(QueryBlock block)
	{
		super.copyFrom(block);
		// The spec, table node and tempName are shared with the source block. The condition is
		// cloned, and the lists go through ClauseList.copyOf.
		spec = block.spec;
		alias = block.alias;
		table = block.table;
		tableName = block.tableName;
		condition = block.condition == null ? null : (Condition) block.condition.clone();
		selectList = ClauseList.copyOf(block.selectList);
		assignments = ClauseList.copyOf(block.assignments);
		tempName = block.tempName;
		// Each copy starts with an empty cache, so rows cached for the original block are never
		// read through the copy.
		resultCache = new Hashtable<String, RowSetCursor>();
	}

	public QuerySpec getSpec()
	{
		return spec;
	}

	public void setSpec(QuerySpec spec)
	{
		this.spec = spec;
		// Clears the table node taken from the old spec, so getTable builds it again from the new
		// one.
		this.table = null;
	}

	public String getAlias()
	{
		return alias;
	}

	/** The table node of the block. */
	public JoinNode getTable()
	{
		// The table node is built on first use and kept until setSpec clears it. It stays null
		// while there is no spec.
		if (table == null && spec != null)
			table = JoinNode.of(spec);
		return table;
	}

	public JoinNode getSource()
	{
		return getTable();
	}

	public JoinNode getNode()
	{
		return getTable();
	}

	public String getTableName()
	{
		// A name set on the block comes before the spec's name.
		if (tableName != null)
			return tableName;
		return spec == null ? null : spec.getName();
	}

	public Condition getCondition()
	{
		return condition;
	}

	public Condition getWhere()
	{
		return getCondition();
	}

	/** Sets the WHERE condition; the node must be a {@link Condition} (or null). */
	public void setCondition(ExpressionNode condition)
	{
		// A node that is not a Condition throws ClassCastException here. Null is accepted.
		this.condition = (Condition) condition;
	}

	public void setWhere(Condition condition)
	{
		setCondition(condition);
	}

	public ClauseList<Expression2> getSelectList()
	{
		return selectList;
	}

	public ClauseList<Expression2> getSelectItems()
	{
		return selectList;
	}

	public ClauseList<Expression2> getExpressions()
	{
		return selectList;
	}

	/** The select list, typed as the caller takes it (every expression is a {@link SelectItem}). */
	@SuppressWarnings("unchecked")
	public <T extends SelectItem> ClauseList<T> getItems()
	{
		// The cast is unchecked, so an item of the wrong type fails only where it is read as T.
		return (ClauseList<T>) (ClauseList<?>) selectList;
	}

	public void setSelectList(ClauseList<? extends Expression2> list)
	{
		// The list is stored as ClauseList.copyOf gives it.
		selectList = ClauseList.copyOf(list);
	}

	public void setItems(ClauseList<? extends Expression2> list)
	{
		setSelectList(list);
	}

	/** The columns the statement returns (the select list); writes give their assignments. */
	public ClauseList<Expression2> getColumns()
	{
		return selectList;
	}

	/** The names of {@link #getColumns()}. */
	public String[] getColumnDefinitions()
	{
		String[] names = new String[getColumns().size()];
		for (int i = 0; i < names.length; i++)
			names[i] = getColumns().get(i).getName();
		return names;
	}

	/** column = value pairs ({@link ArgumentKey}s) of INSERT, UPDATE, UPSERT and EXEC. */
	public ClauseList<Expression2> getAssignments()
	{
		return assignments;
	}

	/** The cached rows of the block's nested queries; {@link ClearCachedResultsVisitor} clears them. */
	public Hashtable<String, RowSetCursor> getResultCache()
	{
		return resultCache;
	}

	/**
	 * The table a batch's rows of a list argument are written to (see GraphQlArguments), apart from
	 * the rows' own tempName and named after the changed table, whose columns they have.
	 */
	public String getTempName()
	{
		// Only a block with a tempName has a batch table, and its name ignores what tempName
		// holds. For example, table Orders gives Orders#BATCH.
		return tempName == null ? null : getTableName() + "#BATCH";
	}

	/** True when a join of the block's spec has an ON condition. */
	public boolean hasJoinCriteria()
	{
		if (spec == null)
			return false;
		for (JoinClause join : spec.getJoins())
		{
			// One ON condition is enough to give true.
			if (join.getCondition() != null)
				return true;
		}
		return false;
	}

	/** " WHERE cond", or "" when there is none. */
	protected String whereText()
	{
		// The leading space lets the text be appended straight after the rest of the statement.
		return condition == null ? "" : " WHERE " + condition;
	}
}
