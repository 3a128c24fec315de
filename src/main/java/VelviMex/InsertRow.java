package VelviMex;

/**
 * The values of one row an INSERT adds, in column order.
 */
class InsertRow extends DataRow
{
	/**
	 * One value per column of the INSERT, in column order.
	 */
	public InsertRow(Object[] values)
	{
		super(values);
	}
}
