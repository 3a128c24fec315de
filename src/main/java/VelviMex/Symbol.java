package VelviMex;

/**
 * The token the stream stands on (see {@link Token#current()}); the same as a {@link Lexeme}.
 */
class Symbol extends Lexeme
{
	public Symbol(TokenType type, String text, int position)
	{
		// Only passes the token's type, text and position on to Lexeme.
		super(type, text, position);
	}
}
