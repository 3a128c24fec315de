package VelviMex;

/**
 * State shared by the nodes of one parse: the parent context and the parser settings.
 */
abstract class ParseContext
{
	private final ParseContext parent;
	/**
	 * Null until setSettings; it is not taken from the parent.
	 */
	private ContextDefaults settings;

	protected ParseContext(ParseContext parent)
	{
		this.parent = parent;
	}

	public ParseContext getParent()
	{
		return parent;
	}

	public ContextDefaults getSettings()
	{
		return settings;
	}

	public void setSettings(ContextDefaults settings)
	{
		this.settings = settings;
	}

	/**
	 * The name a token stands for: its text for an unquoted or quoted name, null for any other
	 * token (strings, numbers, punctuation).
	 */
	public String resolve(Lexeme lexeme) throws Exception
	{
		// Only the text is returned; any quotes are not stripped here.
		return lexeme.isName() ? lexeme.text : null;
	}
}
