package VelviMex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base of the handlers that turn an UPDATE or DELETE into a command on the keys of the rows it
 * changes (see {@link ExecutionHandler}): {@link #handle} asks {@link #accepts} and then
 * {@link #buildCommand}. The options are the statement's {@link StatementInfo}; the builder makes
 * the key conditions and keeps the warnings.
 */
abstract class DmlHandler
{
	/** Builds the key conditions and lookups of the commands, and keeps the warnings given. */
	static class CommandBuilder
	{
		/**
		 * The warnings keep the order they were added in. getWarnings hands out this list itself,
		 * so a caller holding it sees warnings added later.
		 */
		private final Vector<WarningKind> warnings = new Vector<WarningKind>();

		public void addWarning(WarningKind warning)
		{
			warnings.add(warning);
		}

		public List<WarningKind> getWarnings()
		{
			return warnings;
		}

		/**
		 * The command on the keys whose values are given, as "(k, ...) IN (?, ...)" with the values
		 * added to parameters (a tuple of ? for a key of several columns); null when there are no
		 * values.
		 */
		public CommandResult buildLookup(String table, Scope scope, Expression[] keys, Object filter, List<Object> values, Object order,
			boolean batch, QuerySpec target, List<Object> parameters)
		{
			// Only as many values as scope.take allows are used. No list, or a count of zero,
			// gives null, so an empty "IN ()" is never built.
			int count = values == null ? 0 : scope.take(values.size());
			if (count == 0)
				return null;
			StringBuilder sql = new StringBuilder(SqlFormatter.getInstance().format(new ExpressionList(keys))).append(" IN (");
			for (int i = 0; i < count; i++)
			{
				Object value = values.get(i);
				sql.append(i > 0 ? ", " : "");
				// With one key column each value is one parameter. With several, each value must
				// be an Object[] with one entry per key column: for two keys, {7, "a"} gives "(?,
				// ?)" and adds 7 and "a" to parameters.
				if (keys.length == 1)
				{
					sql.append('?');
					parameters.add(value);
					continue;
				}
				Object[] tuple = (Object[]) value;
				sql.append('(');
				for (int k = 0; k < tuple.length; k++)
				{
					sql.append(k > 0 ? ", ?" : "?");
					parameters.add(tuple[k]);
				}
				sql.append(')');
			}
			// The lookup gets a copy of just the first count values. parameters is the caller's
			// list, now extended in the order of the ?s.
			return new CommandResult(batch, sql.append(')').toString(), target,
				new KeyLookup(table, names(keys), new ArrayList<Object>(values.subList(0, count))), parameters);
		}

		public KeyLookup buildKeyLookup(String table, KeyColumn[] columns, List<Object> parameters, String[] keyNames, List<Object> keyValues)
		{
			return new KeyLookup(table, keyNames, keyValues);
		}

		private static String[] names(Expression[] keys)
		{
			String[] names = new String[keys.length];
			for (int i = 0; i < keys.length; i++)
				names[i] = ((ColumnRef) keys[i]).getName();
			return names;
		}
	}

	protected final SqlParser parser;
	protected final QuerySpec spec;
	protected final StatementInfo options;
	protected final ConnectionContext context;
	protected final CommandBuilder builder = new CommandBuilder();
	protected final String table;
	protected final List<Object> parameters = new ArrayList<Object>();
	protected final boolean batchMode;
	protected boolean returnKeys;
	protected KeyColumn[] keyColumns;
	private List<Object> keyValues;

	protected DmlHandler(SqlParser parser, QuerySpec spec, StatementInfo info, ConnectionContext context, boolean batchMode, boolean keepKeys)
	{
		this.parser = parser;
		this.spec = spec;
		this.options = info;
		this.context = context;
		this.table = spec.getName();
		this.batchMode = batchMode;
		this.returnKeys = keepKeys;
	}

	/** True when the handler runs the change; it may give a warning instead. */
	protected abstract boolean accepts(SqlNode node, boolean update);

	/** The command for the table's rows whose keys the value source gives. */
	protected abstract CommandResult buildCommand(SqlNode node, SqlNode valueNode, boolean useValues, boolean batch) throws Exception;

	/** The command for the change, or null when the handler does not run it (see the warnings). */
	public CommandResult handle(SqlNode node, SqlNode valueNode, boolean update) throws Exception
	{
		// buildCommand is reached only when accepts is true, and always with useValues true and
		// the handler's batch mode.
		return accepts(node, update) ? buildCommand(node, valueNode, true, batchMode) : null;
	}

	public List<WarningKind> getWarnings()
	{
		return builder.getWarnings();
	}

	/** The table the command changes. */
	public QuerySpec getTarget()
	{
		return spec;
	}

	/** No keys are kept for the command. */
	public void clearKeys()
	{
		keyColumns = null;
		keyValues = null;
	}

	public void setKeyColumns(KeyColumn[] columns)
	{
		keyColumns = columns;
	}

	public void setKeyValues(List<Object> values)
	{
		keyValues = values;
	}

	public String[] getKeyNames()
	{
		// With no key columns, including after clearKeys, this is an empty array, never null.
		if (keyColumns == null)
			return new String[0];
		String[] names = new String[keyColumns.length];
		for (int i = 0; i < names.length; i++)
			names[i] = keyColumns[i].getName();
		return names;
	}

	public List<Object> getKeyValues()
	{
		// Null after clearKeys, or before setKeyValues is called.
		return keyValues;
	}
}
