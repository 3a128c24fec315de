package VelviMex;

/**
 * The warnings a DML handler gives instead of running a command (see {@link DmlHandler}).
 */
enum WarningKind
{
	/** The change is not supported: the connection is read-only. */
	UNSUPPORTED("The change is not supported on a read-only connection.");

	private final String message;

	WarningKind(String message)
	{
		this.message = message;
	}

	/**
	 * The text given in place of running the refused command.
	 */
	public String getMessage()
	{
		return message;
	}
}
