package VelviMex;

/**
 * The warnings of the select rewriters, with their texts.
 */
enum WarningCode
{
	NO_TABLE_SELECT_ITEMS("The select list names no column of a table; the query reads the rows of its source table."),
	SOURCE_COLUMNS_ADDED("The columns of the source table are selected:"),
	COLUMN_LIST_PREFIX(" ["),
	COLUMN_LIST_SUFFIX("]");

	private final String message;

	WarningCode(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	/** The warning's text for the given details: "CODE: details". */
	public String format(String details)
	{
		// Uses the constant's name, not its message: format("x") gives "NO_TABLE_SELECT_ITEMS: x".
		return name() + ": " + details;
	}
}
