package VelviMex;

import java.util.List;

/**
 * The rows a table function (see {@link BaseRowSet}) reads: their columns, the rows, which columns
 * the function takes as its input rather than passing them on, and the column it works on.
 */
interface RowSource
{
	/** The column at the index, as the source's cursor (0 for the rows themselves) gives it. */
	ColumnInfo getColumn(int index, int cursor);

	int getColumnCount();

	/** The column the function works on (for PIVOT: the aggregate). */
	int getColumnIndex();

	/** True for a column the function takes as input; the others pass on to its result. */
	boolean isInput(int index);

	/**
	 * Each row holds getColumnCount() values, in the order getColumn gives.
	 */
	List<Object[]> getRows() throws Exception;
}
