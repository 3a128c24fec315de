package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Resolves the column names a statement writes to the names its tables' metadata gives: a column
 * written in another case than the table's (name for Name) takes the table's name, so that the
 * statement and its result carry the names of the catalogue. A qualified column is looked up in
 * its table, a plain one in the tables of the FROM clause in order. The tables of nested SELECTs
 * in the FROM clause and of both sides of a set operation are resolved the same way. A table whose
 * metadata can't be read keeps the names as written (its run reports the unknown table).
 */
class ObjectNameResolver extends QueryVisitor
{
	public ObjectNameResolver(QueryVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}

	@Override
	public void visit(QueryBlock block, ApiClient client, ResultSink sink) throws Exception
	{
		resolve(block, client, sink);
	}

	/** Resolves the names of the block and of the blocks nested in its FROM clause; errors go to the error list. */
	public void resolve(QueryBlock block, ApiClient client, ResultSink sink)
	{
		try
		{
			// A set operation has no FROM clause of its own, so each side is resolved on its own.
			if (block instanceof CompositeNode)
			{
				resolve(((CompositeNode) block).getLeft(), client, sink);
				resolve(((CompositeNode) block).getRight(), client, sink);
				return;
			}
			if (block instanceof SelectBlock)
			{
				// Nested FROM sub-queries are resolved first, each with its own error handling.
				for (JoinNode nested : ((SelectBlock) block).getFromSubqueries())
					resolve(nested, client, sink);
			}
			// Tables are keyed by lower-case reference name. The order list keeps FROM order for
			// resolving unqualified columns.
			final Hashtable<String, Hashtable<String, String>> tables = new Hashtable<String, Hashtable<String, String>>();
			final List<String> order = new ArrayList<String>();
			if (block.getSpec() != null)
			{
				addColumns(block.getSpec(), client, tables, order);
				for (JoinClause join : block.getSpec().getJoins())
					addColumns(join.getSpec(), client, tables, order);
			}
			// When no table's metadata could be read, the statement is left unchanged.
			if (tables.isEmpty())
				return;
			new QueryTransformer()
			{
				@Override
				protected Expression filterNode(Expression e) throws Exception
				{
					if (!(e instanceof ColumnRef))
						return super.filterNode(e);
					ColumnRef column = (ColumnRef) e;
					// The key is lower-cased, so a column matches whatever its case.
					String key = column.getName() == null ? null : column.getName().toLowerCase();
					String name = null;
					if (column.getTableName() != null)
					{
						// An unknown qualifier gives no name, so the column stays as written.
						Hashtable<String, String> names = tables.get(column.getTableName().toLowerCase());
						name = names == null || key == null ? null : names.get(key);
					}
					else
					{
						// The first table in FROM order that has the column wins. If both a and b
						// have id, an unqualified ID takes a's spelling.
						for (int i = 0; i < order.size() && name == null && key != null; i++)
							name = tables.get(order.get(i)).get(key);
					}
					// When the spelling already matches, the original node is returned and no new
					// one is made.
					if (name == null || name.equals(column.getName()))
						return column;
					if (column instanceof ColumnReference)
					{
						ColumnReference parsed = (ColumnReference) column;
						// Keeps the quoted and outer flags; the alias flag is set only when an
						// alias exists.
						return new ColumnReference(column.getSource(), name, column.getAlias(), parsed.isQuoted(), column.getAlias() != null, parsed.isOuter());
					}
					return new ColumnRef(column.getSource(), name, column.getAlias());
				}
			}.transform(new DmlStatement(block));
		}
		catch (Exception e)
		{
			// Errors are collected, not thrown, so the rest of the statement is still processed.
			errors.add(e);
		}
	}

	/** The columns of a table of the FROM clause, by lower-case name, under its lower-case reference name. */
	private static void addColumns(QuerySpec spec, ApiClient client, Hashtable<String, Hashtable<String, String>> tables, List<String> order)
	{
		// With no client, no table, or no reference name, the spec adds no columns.
		if (client == null || !spec.isTable() || spec.getReferenceName() == null)
			return;
		ColumnDefinition2[] columns;
		try
		{
			columns = client.fetchFieldArrays(spec.getCatalog(), spec.getSchema(), spec.getName());
		}
		catch (Exception e)
		{
			// A metadata read that fails is ignored, and that table's names stay as written.
			return;
		}
		if (columns == null)
			return;
		Hashtable<String, String> names = new Hashtable<String, String>();
		for (ColumnDefinition2 c : columns)
		{
			// Among names that differ only by case, the first one listed is kept.
			if (c.getName() != null && !names.containsKey(c.getName().toLowerCase()))
				names.put(c.getName().toLowerCase(), c.getName());
		}
		String ref = spec.getReferenceName().toLowerCase();
		tables.put(ref, names);
		order.add(ref);
	}
}
