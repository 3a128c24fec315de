package VelviMex;

/**
 * Static checks on the shape of a parsed query: what its FROM clause holds.
 */
class QueryUtils
{
	/** True when the FROM clause is one table: no join and no subquery. */
	public static boolean isSingleSource(JoinNode source)
	{
		// A null source gives false, and so does a single item whose reference is not a table.
		return source != null && source.getTableCount() == 1 && source.toReference().isTable();
	}

	/** True when the name is a table name the query can run on: not empty and not a temporary (#) table. */
	public static boolean isValidTable(String name)
	{
		// Any name starting with "#" is rejected, e.g. "#tmp".
		return !StringUtils.isNullOrEmpty(name) && !name.startsWith("#");
	}

	/**
	 * The items of the block's FROM clause a column name can refer to: the main item and the
	 * items joined with one of the given join kinds, each without its joins and named by its
	 * reference name (alias, else table name). None when the block has no FROM clause.
	 */
	public static ClauseList<QuerySpec> collectColumns(QueryBlock block, java.util.Set<JoinType> joinKinds) throws Exception
	{
		ClauseList<QuerySpec> items = new ClauseList<QuerySpec>();
		QuerySpec spec = block.getSpec();
		if (spec == null)
			return items;
		ClauseList<QuerySpec> sources = spec.getSources();
		for (int i = 0; i < sources.size(); i++)
		{
			// Join i - 1 links source i, so the main item (i = 0) is always kept. With sources a,
			// b, c joined INNER then LEFT and kinds {INNER}, the result is a and b.
			if (i > 0 && !joinKinds.contains(spec.getJoins().get(i - 1).getJoinType()))
				continue;
			QuerySpec item = sources.get(i);
			items.add(QuerySpec.copyOf(item).withAlias(item.getReferenceName()).build());
		}
		return items;
	}

	/** True when the item's rows come from a nested set operation (UNION, ...): its columns are those of the select list. */
	public static boolean isJoinSource(QuerySpec spec)
	{
		return spec.getSource() instanceof UnionNode;
	}

	/** True when the FROM clause is one table of the source: no join, no nested query or item. */
	public static boolean isSingleTable(QuerySpec spec)
	{
		// A null spec gives false.
		return spec != null && spec.isTableRef() && !spec.isJoin();
	}
}
