package VelviMex;

/**
 * An argument that reads a column of the row (see {@link ColumnArgument}).
 */
interface ValueRef extends Value
{
	/** The qualifier of the column (table name or alias), or null when it has none. */
	String getTableName();

	/**
	 * The column's name without its qualifier.
	 */
	String getColumnName();
}
