package VelviMex;

import java.util.Collection;

/**
 * A buffer that takes rows with their sort keys and gives them back in key order.
 */
interface RowBuffer
{
	void init(SortContext config) throws Exception;

	/**
	 * Rows come back ordered by their sort keys, not in the order they were added.
	 */
	void add(SortKey sortKey, DataRow rowValue) throws Exception;

	/** The first numRows rows in key order (all of them when numRows is negative). */
	Collection<DataRow> getRows(int numRows) throws Exception;

	/** The first numRows rows in key order with their keys (all of them when numRows is negative). */
	SortedRows getSortedRows(int numRows) throws Exception;

	void close();
}
