package VelviMex;

/**
 * What a DML handler knows of its statement: the table's primary key, whether changes are
 * disabled (a read-only connection), and whether values are bound as parameters (?) rather than
 * written into the command.
 */
class StatementInfo
{
	private final KeyInfo keyInfo;
	private final boolean disabled;
	private final boolean parameters;

	/**
	 * All three are fixed at construction; a handler can read them but not change them.
	 */
	public StatementInfo(KeyInfo keyInfo, boolean disabled, boolean parameters)
	{
		this.keyInfo = keyInfo;
		this.disabled = disabled;
		this.parameters = parameters;
	}

	public KeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public boolean usesParameters()
	{
		return parameters;
	}
}
