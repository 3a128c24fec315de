/*
 * Supplies fixed key columns for a few tables, matched by name without regard to case, and defers
 * to the inherited listing for every other table.
 */
package VelviMex;

/**
 * Supplies fixed key columns for some tables before falling back
 * to the default listing
 *
 */
public class DefaultColumnProvider extends SelectableEntryLister
{

	public DefaultColumnProvider()
	{
	}

	@Override
	public ClauseList<Expression2> listEntries(QueryExecutionContext context,
			ApiClient source, QueryBlock from) throws Exception
	{
		// A non-null list from columnsFor wins; null means the table has no fixed columns.
		ClauseList<Expression2> columns = columnsFor(context, from.getTableName());
		if (columns != null) return columns;
		return super.listEntries(context, source, from);
	}

	/**
	 * Builds a new list on each call, or returns null when no branch matches; for example
	 * "productoptions" yields Id then ProductId, in that order.
	 */
	public static ClauseList<Expression2> columnsFor(
			QueryExecutionContext context, String table)
	{
		ClauseList<Expression2> columns = null;
		if (StringUtils.equalsIgnoreCase("CompanyContactRoleAssignments", table))
		{
			columns = new ClauseList<Expression2>();
			columns.add(new ColumnRef("Id"));
			columns.add(new ColumnRef("CompanyContactId"));
		}
		else if (StringUtils.matchesAny(new String[]
					{ "ProductVariants", "ProductOptions" }, table, true))
		{
			columns = new ClauseList<Expression2>();
			columns.add(new ColumnRef("Id"));
			columns.add(new ColumnRef("ProductId"));
		}
		else if (StringUtils.equalsIgnoreCase("ProductOptionValues", table))
		{
			columns = new ClauseList<Expression2>();
			columns.add(new ColumnRef("Id"));
			columns.add(new ColumnRef("ProductId"));
			columns.add(new ColumnRef("ProductOptionId"));
		}
		else if (StringUtils.equalsIgnoreCase("Metafields", table))
		{
			// Metafields is the only case here without an Id column; its columns are Namespace,
			// Key and OwnerId.
			columns = new ClauseList<Expression2>();
			columns.add(new ColumnRef("Namespace"));
			columns.add(new ColumnRef("Key"));
			columns.add(new ColumnRef("OwnerId"));
		}
		else if (StringUtils.equalsIgnoreCase("CustomerAddresses", table))
		{
			columns = new ClauseList<Expression2>();
			columns.add(new ColumnRef("Id"));
			columns.add(new ColumnRef("CustomerId"));
		}
		return columns;
	}

}
