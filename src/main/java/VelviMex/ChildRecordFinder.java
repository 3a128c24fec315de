package VelviMex;

import java.util.Vector;

/**
 * Reads the records a table-valued argument gives: an inline aggregate (a JSON array of objects,
 * one JSON object, or XML elements) or the rows of a temporary table of the session.
 */
public class ChildRecordFinder
{
	/**
	 * The records of the aggregate or temporary table. column names the argument (for errors);
	 * with required set, no records at all is an error.
	 */
	public static ValueMap[] find(DataSession session, String tableExpr, String column, String unused, boolean unusedFlag,
		boolean required) throws Exception
	{
		Vector rows;
		// A placeholder is read as inline JSON data. Anything else is run as a query on the
		// session.
		if (TemporaryTableResolver.isPlaceholder(tableExpr))
		{
			RowCollector collector = new RowCollector();
			JsonTableLoader loader = new JsonTableLoader(new SessionContext());
			// No flattening, so nested objects and arrays stay whole inside each record.
			loader.setFlattenObjects(false);
			loader.setFlattenArrays(false);
			loader.setInferTypes(false);
			loader.setRowHandler(collector);
			loader.load(tableExpr, "/json");
			rows = collector.getRows();
		}
		else
		{
			rows = new Vector();
			ResultCursor cursor = session.openCursor(QuerySpec.of(tableExpr.trim()).build());
			try
			{
				String[] names = cursor.getColumnNames();
				while (cursor.next())
				{
					ValueMap row = RecordFactory.create();
					for (int i = 0; i < names.length; i++)
						if (cursor.getString(i) != null)
							row.put(names[i], cursor.getString(i));
					rows.add(row);
				}
			}
			finally
			{
				// The cursor is closed even when reading fails.
				cursor.close();
			}
		}
		// No records is an error only when required is set.
		if (required && rows.isEmpty())
			throw new ProtocolException("argument", "The " + column + " parameter must not contain an empty aggregate or temporary table.");
		return (ValueMap[]) rows.toArray(new ValueMap[0]);
	}

	/** The records of the aggregate or temporary table rowSet, given for the table's input. */
	public static ValueMap[] findRecords(DataSession session, String rowSet, String table, String unused, boolean unusedFlag,
		boolean required) throws Exception
	{
		// The same as find, with the table name in the error message in place of a column name.
		return find(session, rowSet, table, unused, unusedFlag, required);
	}
}
