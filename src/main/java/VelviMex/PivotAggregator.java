package VelviMex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The rows of a PIVOT (see {@link PivotRowSet}): its input rows hold the key values, the pivoted
 * column's value and the aggregate of that group, in that order; each key becomes one row, with
 * the aggregate under the column of its pivoted value. Cells no input row fills are null, or 0
 * for a COUNT.
 */
class PivotAggregator extends RowSetCursor
{
	private final List<ColumnNode> keyColumns;
	private final List<String> pivotValues;
	private final boolean countAggregation;
	private final List<Object[]> result;

	public PivotAggregator(List<ColumnNode> keyColumns, List<String> pivotValues, boolean countAggregation)
	{
		this(keyColumns, pivotValues, countAggregation, new ArrayList<Object[]>());
	}

	private PivotAggregator(List<ColumnNode> keyColumns, List<String> pivotValues, boolean countAggregation, List<Object[]> result)
	{
		// The same list is kept in result, which setRows clears and refills and getRow reads.
		super(new ColumnDefinition2[0], result);
		this.keyColumns = keyColumns;
		this.pivotValues = pivotValues;
		this.countAggregation = countAggregation;
		this.result = result;
	}

	public void setRows(List<Object[]> rows)
	{
		result.clear();
		// Keyed by the list of key values, so equal values group together. Insertion order keeps
		// each row where its key first appears.
		LinkedHashMap<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
		int keys = keyColumns.size();
		for (Object[] row : rows)
		{
			List<Object> key = new ArrayList<Object>();
			for (ColumnNode column : keyColumns)
				key.add(row[column.getIndex()]);
			Object[] out = groups.get(key);
			if (out == null)
			{
				// Key values come first, then one cell per pivot value: 2 keys and 3 pivot values
				// make 5 cells.
				out = new Object[keys + pivotValues.size()];
				// Copies the key values into the first cells; the pivot cells are filled just
				// after.
				key.toArray(out);
				for (int i = keys; i < out.length; i++)
					out[i] = countAggregation ? Long.valueOf(0) : null;
				groups.put(key, out);
				result.add(out);
			}
			// The pivoted value is the second-to-last input cell and the aggregate the last. A
			// null pivoted value fills no cell.
			Object pivoted = row[row.length - 2];
			for (int i = 0; pivoted != null && i < pivotValues.size(); i++)
			{
				// Every pivot value that matches takes the aggregate. A later row with the same
				// key and pivot value overwrites an earlier one.
				if (TextUtils.matches(pivoted.toString(), pivotValues.get(i)))
					out[keys + i] = row[row.length - 1];
			}
		}
	}

	@Override
	public Object getRow(int position)
	{
		// Positions follow the order in which keys first appeared in the input.
		return new DataRow(result.get(position));
	}
}
