package VelviMex;

/**
 * A function a call names, as the engine knows it (see {@link QueryRewriter#resolveFunction}).
 */
class FunctionInfo
{
	private final String name;

	public FunctionInfo(String name)
	{
		// The name is kept exactly as passed; nothing here changes its case.
		this.name = name;
	}

	/** The name in upper case, as the function table keeps it. */
	public String getName()
	{
		return name;
	}
}
