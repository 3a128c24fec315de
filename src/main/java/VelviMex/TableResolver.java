package VelviMex;

/**
 * The columns of a FROM item, as column references qualified with the item's reference name.
 */
final class TableResolver
{
	private TableResolver()
	{
	}

	/**
	 * A nested SELECT gives the output names of its items (none for a star), a table the columns
	 * the metadata has for it; none without metadata.
	 */
	static ClauseList<Expression2> getColumns(ApiClient context, QuerySpec spec) throws Exception
	{
		ClauseList<Expression2> columns = new ClauseList<Expression2>();
		// Columns are qualified by the item's reference name, not by its table name.
		QuerySpec table = QuerySpec.aliased(spec.getReferenceName()).build();
		if (spec.isView())
		{
			for (Expression2 item : spec.getSelectNode().getSelectList())
			{
				// A star names no single column, so it adds nothing.
				if (!(item instanceof StarItem))
					columns.add(new ColumnRef(table, item.getColumnName()));
			}
		}
		else if (context != null)
		{
			for (ColumnDefinition2 column : context.fetchFieldArrays(spec.getCatalog(), spec.getSchema(), spec.getTableName()))
				columns.add(new ColumnRef(table, column.getName()));
		}
		return columns;
	}
}
