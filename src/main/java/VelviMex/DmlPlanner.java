package VelviMex;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Runs an UPDATE or DELETE of a shop table whose WHERE is not key = value (see isKeyed): the
 * engine first selects the keys of the rows the WHERE takes, {@link ExecutionHandler} makes the
 * command on those keys ("(Id) IN (?, ...)", or FALSE when there are none), and the change runs
 * as the table's mutation once for each key (WHERE Id = value). Both are updates of the rows to
 * the handler, so a read-only connection refuses them with its warning. Batches (#TEMP) and
 * changes by the key itself go the mutation's own way.
 */
class DmlPlanner
{
	private final ConnectionSettings settings;
	private final TemporaryTables temporaryTables;
	private int affectedRows;
	private final Vector<ValueMap> results = new Vector<ValueMap>();
	private SQLWarning warnings;

	public DmlPlanner(ConnectionSettings settings, TemporaryTables temporaryTables)
	{
		this.settings = settings;
		this.temporaryTables = temporaryTables;
	}

	/** Runs the change on the keys of its rows; false when it is not one this planner runs. */
	public boolean run(QueryBlock block) throws Exception
	{
		// Only a block with a spec and no name from Names.tableName is run here; anything else
		// returns false before any work.
		if (block.getSpec() == null || !StringUtils.isNullOrEmpty(Names.tableName(block)))
			return false;
		ArrayList<String> names = new ArrayList<String>();
		// an UPDATE goes by the key columns that the connector's UpdateQueryKeyColumnProvider fixes for the table (Id and
		// ProductId of ProductVariants, whose mutation takes both), read from the rows it changes; else by the table's key
		Class<?> provider = (Class<?>) new ShopifyGraphQlConnector().open(Collections.singletonMap("schema", settings.getVersion()))
			.get(SettingKey.UpdateQueryKeyColumnProvider);
		ClauseList<Expression2> fixed = block instanceof UpdateQuery && DefaultColumnProvider.class.isAssignableFrom(provider)
			? DefaultColumnProvider.columnsFor(null, block.getSpec().getName()) : null;
		if (fixed != null)
			for (Expression2 column : fixed)
				names.add(((ColumnRef) column).getName());
		else
			for (ColumnDefinition2 column : new MetadataCatalog(settings).getColumns(block.getSpec().getName()))
				if (column.isKey() && !names.contains(column.getName()))
					names.add(column.getName());
		// Without key columns there is nothing to select by. A WHERE that already names every key
		// by equality runs directly as the mutation.
		if (names.isEmpty() || isKeyed(block.getCondition(), names))
			return false;
		KeyInfo key = new KeyInfo(names.toArray(new String[names.size()]));
		ExecutionHandler handler = new ExecutionHandler(new SqlParser(settings.getName()), block.getSpec(),
			new StatementInfo(key, settings.connection.isReadOnly(), true), null, false, true);
		// KeyRows selects the keys only when the handler first asks for its values.
		CommandResult command = handler.handle(new Table(block), new KeyRows(block, key.getColumnNames()), true);
		for (WarningKind warning : handler.getWarnings())
		{
			// 01000 is the generic warning SQLState. Warnings chain onto the first one and are
			// never reset, so they pile up across calls to run.
			SQLWarning w = new SQLWarning(warning.getMessage(), "01000");
			if (warnings == null)
				warnings = w;
			else
				warnings.setNextWarning(w);
		}
		// Reset after the warnings are taken, so a refused or empty change reports 0 rows and
		// still counts as run (true).
		affectedRows = 0;
		if (command == null || command.isEmpty())
			return true;
		settings.log(2, LogCategory.QUERY, "Changing the rows of {0} where {1}", block.getSpec().getName(), command.getSql());
		KeyLookup lookup = command.getKeyLookup();
		// One mutation per key. Each value is a bare key or an Object[] in the order of
		// lookup.getNames().
		for (Object value : lookup.getValues())
		{
			// Each key gets its own clone, so setting its WHERE leaves the original block and the
			// other changes alone.
			QueryBlock change = (QueryBlock) block.clone();
			Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			Condition where = null;
			for (int i = 0; i < values.length; i++)
			{
				Condition equal = new ComparisonPredicate(new ColumnReference((String) null, lookup.getNames()[i]), Operator.EQUAL,
					new Literal(values[i] instanceof Number ? DataType.NUMBER : DataType.STRING, String.valueOf(values[i])));
				where = where == null ? equal : new AndFilter(where, FilterOperator.And, equal);
			}
			change.setWhere(where);
			// The total is the sum of what each mutation reports.
			affectedRows += mutate(change);
		}
		return true;
	}

	public int getAffectedRows()
	{
		return affectedRows;
	}

	/** The rows the changes gave back (such as the Id of each changed row), for LastResultInfo#TEMP. */
	public Vector<ValueMap> getResults()
	{
		return results;
	}

	public SQLWarning getWarnings()
	{
		return warnings;
	}

	/**
	 * True for a WHERE of column = constant comparisons joined by AND that names every key column
	 * (such as Id = 'x', or Id = 'x' AND ProductId = 'y'): the mutation takes these as its arguments.
	 */
	private static boolean isKeyed(Condition where, List<String> keys)
	{
		HashSet<String> named = new HashSet<String>();
		if (!equalities(where, named))
			return false;
		for (String key : keys)
			if (!named.contains(key.toUpperCase()))
				return false;
		return true;
	}

	/** Adds the columns of the column = constant comparisons; false for any other condition. */
	private static boolean equalities(Expression where, HashSet<String> named)
	{
		// Only AND nodes are descended. OR, NOT, a null WHERE or any other shape makes the whole
		// WHERE not keyed.
		if (where instanceof AndFilter && ((AndFilter) where).getOperator() == FilterOperator.And)
			return equalities(((AndFilter) where).getLeft(), named) && equalities(((AndFilter) where).getRight(), named);
		if (!(where instanceof ComparisonPredicate))
			return false;
		ComparisonPredicate p = (ComparisonPredicate) where;
		// Only column = constant qualifies; 'x' = Id or Id = OtherColumn does not.
		if (p.getOperator() != Operator.EQUAL || !(p.getLeft() instanceof ColumnRef) || !(p.getRight() instanceof ConstantWrapper))
			return false;
		named.add(((ColumnRef) p.getLeft()).getName().toUpperCase());
		return true;
	}

	/** The change as the table's GraphQL mutation; the rows it changed. */
	private int mutate(QueryBlock change) throws Exception
	{
		OperationContext ctx = new OperationContext();
		Query query = new Query(change);
		ctx.set("connection", settings);
		ctx.set("query", query);
		ctx.set("statement", new StatementContext(settings, query));
		new ShopifyGraphQlSource().execute(ctx);
		// Results gather over all mutations of all runs; nothing here clears them.
		results.addAll(ctx.getResults());
		return StringUtils.toInt(ctx.getValue("@affectedrows"));
	}

	/** The changed table with the WHERE of the change. */
	private static final class Table extends AbstractSourceTable
	{
		Table(QueryBlock block)
		{
			super(block.getSpec().getName(), null, block.getCondition());
		}
	}

	/** The keys of the rows the WHERE of the change takes, selected by the engine. */
	private final class KeyRows implements ValueSource, SqlNode
	{
		private final QueryBlock block;
		private final String[] keys;
		private List<Object> values;

		KeyRows(QueryBlock block, String[] keys)
		{
			this.block = block;
			this.keys = keys;
		}

		@Override
		public void beginRead() throws Exception
		{
			SelectBlock select = new SelectBlock(null);
			ClauseList<Expression2> list = new ClauseList<Expression2>();
			for (String key : keys)
				list.add(new ColumnReference((String) null, key));
			select.setSelectList(list);
			select.setFrom(block.getSpec());
			select.setWhere(block.getCondition());
			// The engine runs a SELECT of just the key columns on the same table and WHERE.
			ExecutionOptions cursor = new SelectEvaluator(settings, new SystemTables(settings, new ShopifyTables(settings, temporaryTables, select)))
				.execute(select);
			values = new ArrayList<Object>();
			try
			{
				while (cursor.next())
				{
					Object[] row = new Object[keys.length];
					for (int i = 0; i < row.length; i++)
						row[i] = cursor.getValue(i);
					// One key column is stored bare and several as an Object[], the shapes
					// buildLookup and run expect.
					values.add(row.length == 1 ? row[0] : row);
				}
			}
			finally
			{
				// The cursor is closed even when reading a row fails.
				cursor.close();
			}
		}

		@Override
		public void endRead()
		{
			// Dropping the values makes the next getValueList select again.
			values = null;
		}

		@Override
		public List<Object> getValueList(boolean useValues) throws Exception
		{
			// Without values this is a fresh empty list, and nothing is selected.
			if (!useValues)
				return new ArrayList<Object>();
			if (values == null)
				beginRead();
			return values;
		}

		@Override
		public String getValueSql(boolean useValues) throws Exception
		{
			List<Object> list = getValueList(useValues);
			// Null when no rows match, so no empty "IN ()" is made.
			if (list.isEmpty())
				return null;
			StringBuilder sql = new StringBuilder("IN (");
			for (int i = 0; i < list.size(); i++)
			{
				Object[] row = list.get(i) instanceof Object[] ? (Object[]) list.get(i) : new Object[] { list.get(i) };
				// Rows of several keys are bracketed: two rows of two keys give "IN ((a1, b1),
				// (a2, b2))".
				sql.append(i > 0 ? ", " : "").append(row.length > 1 ? "(" : "");
				for (int k = 0; k < row.length; k++)
					sql.append(k > 0 ? ", " : "").append(new Literal(row[k] instanceof Number ? DataType.NUMBER : DataType.STRING, String.valueOf(row[k])));
				sql.append(row.length > 1 ? ")" : "");
			}
			return sql.append(')').toString();
		}

		@Override
		public List<Object> getKeyValues(boolean useValues) throws Exception
		{
			return getValueList(useValues);
		}
	}
}
