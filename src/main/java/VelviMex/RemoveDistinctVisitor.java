package VelviMex;

import java.util.HashSet;

/**
 * Drops the DISTINCT of a SELECT whose rows are unique already because it selects a unique
 * column (or set of columns) of its one FROM item: the key columns the metadata client gives for
 * a table, the GROUP BY columns of a nested SELECT, or all the columns of a nested SELECT
 * DISTINCT. A SELECT with joins, GROUP BY, HAVING or aggregates keeps its DISTINCT.
 */
class RemoveDistinctVisitor implements Visitor
{
	private final ApiClient client;

	public RemoveDistinctVisitor(ApiClient client)
	{
		this.client = client;
	}

	/** The table specs need no work. */
	@Override
	public void visit(QuerySpec spec) throws Exception
	{
	}

	@Override
	public void visitBlock(QueryBlock block) throws Exception
	{
		if (!(block instanceof SelectBlock))
			return;
		SelectBlock select = (SelectBlock) block;
		QuerySpec spec = select.getSpec();
		// A join, nested spec, GROUP BY or HAVING can repeat rows of the FROM item. In those cases
		// DISTINCT stays.
		if (!select.isDistinct() || spec == null || spec.isJoin() || spec.isNested() || !select.getGroupBy().isEmpty() || select.getHaving() != null)
			return;
		HashSet<String> selected = new HashSet<String>();
		boolean all = false;
		for (Expression2 item : select.getSelectList())
		{
			// Any aggregate in the list means DISTINCT is kept.
			if (SelectEvaluator.isAggregate(item))
				return;
			// A star selects every column, so it covers any unique set.
			if (item instanceof StarItem)
				all = true;
			else if (item instanceof ColumnRef && (((ColumnRef) item).getTableName() == null || ((ColumnRef) item).getTableName().equalsIgnoreCase(spec.getReferenceName())))
				selected.add(item.getName().toLowerCase());
		}
		HashSet<String> unique = uniqueColumns(spec);
		// E.g. SELECT DISTINCT id, name FROM t, with key id: {id, name} contains {id}, so DISTINCT
		// is removed. null means no known key, so it is kept.
		if (unique != null && (all || selected.containsAll(unique)))
			select.setDistinct(false);
	}

	/** The columns of the FROM item whose values are unique together, or null when none are known. */
	private HashSet<String> uniqueColumns(QuerySpec spec) throws Exception
	{
		HashSet<String> unique = new HashSet<String>();
		if (spec.getSubQuery() instanceof SelectBlock)
		{
			SelectBlock nested = (SelectBlock) spec.getSubQuery();
			// A union can repeat rows across its branches, so no key is known.
			if (nested.getUnion() != null)
				return null;
			for (Expression2 e : nested.getGroupBy())
			{
				// Each GROUP BY column must appear in the nested select list as a plain column.
				// Otherwise the outer name is unknown and nothing is dropped.
				String name = e instanceof ColumnRef ? outputName(nested, e.getName()) : null;
				if (name == null)
					return null;
				unique.add(name);
			}
			// A nested SELECT DISTINCT without GROUP BY is unique over all its output columns.
			if (unique.isEmpty() && nested.isDistinct())
			{
				for (Expression2 item : nested.getSelectList())
				{
					// The names behind a star are not known here.
					if (item instanceof StarItem)
						return null;
					unique.add(name(item));
				}
			}
		}
		else if (client != null && spec.isTable() && !spec.isTemporary())
		{
			// Key columns come from the metadata client. A table without any gives an empty set.
			for (ColumnDefinition2 column : client.fetchFieldArrays(spec.getCatalog(), spec.getSchema(), spec.getName()))
			{
				if (column.isKey())
					unique.add(column.getName().toLowerCase());
			}
		}
		// Empty means uniqueness is unknown, reported as null so DISTINCT stays.
		return unique.isEmpty() ? null : unique;
	}

	/** The output name of the nested select's plain column of the name, or null when it selects none. */
	private static String outputName(SelectBlock nested, String column)
	{
		for (Expression2 item : nested.getSelectList())
		{
			if (item instanceof ColumnRef && item.getName().equalsIgnoreCase(column))
				return name(item);
		}
		return null;
	}

	private static String name(Expression2 item)
	{
		// Alias first, then the column name, else the expression text, all lowercased to match the
		// outer names.
		return (item.getAlias() != null ? item.getAlias() : item instanceof ColumnRef ? item.getName() : item.toString()).toLowerCase();
	}
}
