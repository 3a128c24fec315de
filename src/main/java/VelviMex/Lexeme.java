package VelviMex;

/**
 * One token of an SQL text. text and value both hold the token without its quotes.
 */
class Lexeme
{
	public final String text;
	public final String value;
	public final TokenType type;
	/** Offset of the token in the statement text (0-based). */
	public final int position;

	public Lexeme(TokenType type, String text, int position)
	{
		this.type = type;
		this.text = text;
		// value is always the same string as text; nothing here strips or changes it.
		this.value = text;
		this.position = position;
	}

	/**
	 * True for a word or punctuation equal to s, ignoring case. Quoted names and strings never
	 * match, so "SELECT" in quotes stays a name.
	 */
	public boolean matches(String s)
	{
		// Null tokens match too, so NULL can be tested like a keyword.
		return (type == TokenType.Word || type == TokenType.Punct || type == TokenType.Null) && text.equalsIgnoreCase(s);
	}

	public boolean is(String s)
	{
		return matches(s);
	}

	/** True for a name: an unquoted word or a quoted name. */
	public boolean isName()
	{
		return type == TokenType.Word || type == TokenType.Quoted;
	}

	@Override
	public String toString()
	{
		// The End token prints as words, so error messages read naturally.
		return type == TokenType.End ? "end of statement" : text;
	}
}
