package VelviMex;

/**
 * The end of a row chain whose rows nobody collects: the rows are dropped.
 */
public class DefaultRowHandler implements RowHandler
{
	/**
	 * Nothing to prepare; the context is ignored.
	 */
	public void onStart(QueryContext2 context)
	{
	}

	public void onRow(OperationContext context)
	{
	}
}
