package VelviMex;

import java.util.HashMap;
import java.util.Vector;

/**
 * The values of one row in column order, with the columns by lowercased name.
 */
class OrderedMap
{
	final boolean readOnly;
	final HashMap<String, ColumnDefinition2> columns;
	final Vector<Object> values;

	public OrderedMap(boolean readOnly, HashMap<String, ColumnDefinition2> columns, Vector<Object> values, Object unused)
	{
		this.readOnly = readOnly;
		// The map and vector passed in are kept as they are, not copied.
		this.columns = columns;
		this.values = values;
	}
}
