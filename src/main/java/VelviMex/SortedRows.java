package VelviMex;

import java.util.ArrayList;

/**
 * Rows in key order, each with its sort key at the same index.
 */
class SortedRows
{
	private final ArrayList<DataRow> rows;
	private final ArrayList<SortKey> keys;

	/**
	 * rows and keys must have the same length; entry i of one belongs to entry i of the other.
	 */
	public SortedRows(ArrayList<DataRow> rows, ArrayList<SortKey> keys)
	{
		this.rows = rows;
		this.keys = keys;
	}

	public ArrayList<DataRow> getRows()
	{
		return rows;
	}

	public ArrayList<SortKey> getKeys()
	{
		return keys;
	}
}
