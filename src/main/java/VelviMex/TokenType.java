package VelviMex;

/**
 * Kinds of SQL tokens.
 */
enum TokenType
{
	/** The NULL keyword. */
	Null,
	/** A plain word: a keyword or an unquoted name. */
	Word,
	/** A name in double quotes, back quotes or brackets. */
	Quoted,
	/** A string literal in single quotes. */
	String,
	Number,
	/** A parameter: ? or @name. */
	Parameter,
	/** Punctuation or an operator. */
	Punct,
	/** Past the last token. */
	End
}
