package VelviMex;

import java.util.List;

/**
 * Names the columns of the nested SELECTs in a block's FROM clause (also those joined): each item
 * without an alias gets its output name (a column's name, else the item's SQL text) as alias, so
 * that the block's columns can be matched to them by name. The output names do not change.
 */
class ColumnCollector extends QueryVisitor
{
	public ColumnCollector(BaseRewriter owner, List<Exception> errors, ExecutionContext2 context, ResultSink sink)
	{
		// The context and sink are not kept.
		super(owner, errors);
	}

	public void visit(SelectBlock block)
	{
		collect(block);
	}

	public void collect(QueryBlock block)
	{
		QuerySpec spec = block.getSpec();
		if (spec == null)
			return;
		for (QuerySpec item : spec.getSources())
		{
			// Only nested SELECTs are named; plain tables are passed over.
			if (!item.isView())
				continue;
			for (Expression2 column : item.getSelectNode().getSelectList())
			{
				// Items that already have an alias keep it, and star items are left alone, as a
				// star has no single name.
				if (column.getAlias() == null && !(column instanceof StarItem))
					column.setAlias(column instanceof ColumnRef ? column.getName() : column.toString());
			}
		}
	}
}
