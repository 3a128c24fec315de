package VelviMex;

/**
 * Makes the parser's syntax errors.
 */
final class ParseErrors
{
	/** The code of an SQL syntax error. */
	static final int SYNTAX_ERROR = 393217;

	private ParseErrors()
	{
	}

	public static ProtocolException create(String message)
	{
		return ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().message(message).code(SYNTAX_ERROR).build());
	}

	/**
	 * A syntax error at the given token: the message names the token and its position (1-based),
	 * which are also kept as the error's "position" and "token" values.
	 */
	public static ProtocolException syntax(String reason, Lexeme at)
	{
		// The token's position counts from 0, so position 0 shows as "position 1".
		String message = "Syntax error: " + reason + ", found '" + at + "' at position " + (at.position + 1) + ".";
		return ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().message(message).code(SYNTAX_ERROR)
			.property("position", String.valueOf(at.position + 1)).property("token", at.text).build());
	}
}
