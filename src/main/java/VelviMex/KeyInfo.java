package VelviMex;

/**
 * One primary or foreign key as a database connection lists it: the names of its columns.
 */
public class KeyInfo
{
	private final String[] columnNames;

	/** A key info of no columns (a {@link Property} carrying key info). */
	public KeyInfo()
	{
		// An empty array rather than null, so getColumnNames never returns null here.
		this(new String[0]);
	}

	public KeyInfo(String[] columnNames)
	{
		// The array is held, not copied, so changes the caller makes show through.
		this.columnNames = columnNames;
	}

	public String[] getColumnNames()
	{
		return columnNames;
	}
}
