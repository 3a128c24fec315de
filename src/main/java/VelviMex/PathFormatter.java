package VelviMex;

/**
 * Static helpers for argument paths and value formats of GraphQL variables.
 */
public class PathFormatter
{
	/**
	 * The JSON format name of the items of a simple list whose SQL type is given: "number" for
	 * numeric types, "boolean" for BIT and BOOLEAN, else "string" (see ConnectionUtil.getFormat).
	 */
	public static String getListType(int sqlType)
	{
		switch (sqlType)
		{
		case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
		case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			return "number";
		case java.sql.Types.BIT: case java.sql.Types.BOOLEAN:
			return "boolean";
		default:
			// Dates, times, text and every other type are sent as strings.
			return "string";
		}
	}

	/** The table name without catalog, schema and #TEMP suffix: "a.b.Rows#TEMP" gives "Rows". */
	public static String getShortName(String tableName)
	{
		// A null name gives "".
		String name = tableName == null ? "" : tableName.trim();
		int dot = name.lastIndexOf('.');
		if (dot >= 0)
			name = name.substring(dot + 1);
		int hash = name.indexOf('#');
		if (hash >= 0)
			name = name.substring(0, hash);
		// "dbo.[Rows]#TEMP" gives "Rows": the text after the last dot is taken, then the # suffix,
		// then the brackets are removed.
		if (name.startsWith("[") && name.endsWith("]") && name.length() > 1)
			name = name.substring(1, name.length() - 1);
		return name;
	}
}
