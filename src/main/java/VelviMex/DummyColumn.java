package VelviMex;

/**
 * The select item * or table.*, and the argument of COUNT(*), under the name the rewriters and
 * the query builders test for.
 */
class DummyColumn extends StarItem
{
	/**
	 * With no table this stands for the bare * or COUNT(*).
	 */
	public DummyColumn()
	{
		super();
	}

	/**
	 * With a table this stands for table.*.
	 */
	public DummyColumn(QuerySpec table)
	{
		super(table);
	}
}
