package VelviMex;

import java.util.List;

/**
 * The command a DML handler builds: the condition on the keys of the rows to change (FALSE when
 * none is changed), with ? for each value in parameters, the target table, and the key lookup
 * when the keys are kept.
 */
class CommandResult
{
	private final boolean batch;
	private final String sql;
	private final QuerySpec target;
	private final KeyLookup keyLookup;
	/**
	 * The ? markers in sql take these values in order.
	 */
	private final List<Object> parameters;

	public CommandResult(boolean batch, String sql, QuerySpec target, KeyLookup keyLookup, List<Object> parameters)
	{
		this.batch = batch;
		this.sql = sql;
		this.target = target;
		this.keyLookup = keyLookup;
		this.parameters = parameters;
	}

	public boolean isBatch()
	{
		return batch;
	}

	public String getSql()
	{
		return sql;
	}

	public QuerySpec getTarget()
	{
		return target;
	}

	public KeyLookup getKeyLookup()
	{
		return keyLookup;
	}

	public List<Object> getParameters()
	{
		return parameters;
	}

	/** True when the condition selects no row. */
	public boolean isEmpty()
	{
		// Only the exact text FALSE counts as empty. A condition that merely evaluates to false,
		// such as 1=0, is not empty.
		return "FALSE".equals(sql);
	}
}
