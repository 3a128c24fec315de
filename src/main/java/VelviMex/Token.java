package VelviMex;

import java.util.ArrayList;

/**
 * The SQL tokenizer: splits a statement into words, names, strings, numbers, parameters and
 * punctuation, and lets the parser step through them. Reading past the end gives an End token.
 */
final class Token
{
	private static final String[] OPERATORS = { "<=", ">=", "<>", "!=", "||", "==" };

	private final ArrayList<Symbol> tokens = new ArrayList<Symbol>();
	private final Symbol end;
	private int index;

	public Token(String sql) throws ProtocolException
	{
		int len = sql.length();
		int i = 0;
		while (i < len)
		{
			char c = sql.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-')
			{
				while (i < len && sql.charAt(i) != '\n')
					i++;
			}
			else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*')
			{
				int close = sql.indexOf("*/", i + 2);
				if (close < 0)
					throw ParseErrors.syntax("Unterminated comment", new Lexeme(TokenType.Punct, "/*", i));
				i = close + 2;
			}
			else if (c == '\'' || c == '"' || c == '`' || c == '[')
			{
				char q = c == '[' ? ']' : c;
				StringBuilder buf = new StringBuilder();
				int j = i + 1;
				while (true)
				{
					if (j >= len)
						throw ParseErrors.syntax("Unterminated quote", new Lexeme(TokenType.Punct, String.valueOf(c), i));
					char d = sql.charAt(j);
					if (d == q)
					{
						// A doubled closing quote stands for the quote itself.
						if (j + 1 < len && sql.charAt(j + 1) == q)
						{
							buf.append(q);
							j += 2;
							continue;
						}
						break;
					}
					buf.append(d);
					j++;
				}
				add(c == '\'' ? TokenType.String : TokenType.Quoted, buf.toString(), i);
				i = j + 1;
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(sql.charAt(i + 1))))
			{
				int j = i;
				while (j < len && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.'))
					j++;
				if (j < len && (sql.charAt(j) == 'e' || sql.charAt(j) == 'E'))
				{
					int k = j + 1;
					if (k < len && (sql.charAt(k) == '+' || sql.charAt(k) == '-'))
						k++;
					if (k < len && Character.isDigit(sql.charAt(k)))
					{
						j = k;
						while (j < len && Character.isDigit(sql.charAt(j)))
							j++;
					}
				}
				add(TokenType.Number, sql.substring(i, j), i);
				i = j;
			}
			else if (isWordStart(c) || (c == '@' && i + 1 < len && isWordStart(sql.charAt(i + 1))))
			{
				int j = i + 1;
				while (j < len && isWordPart(sql.charAt(j)))
					j++;
				String word = sql.substring(i, j);
				add(c == '@' ? TokenType.Parameter : word.equalsIgnoreCase("NULL") ? TokenType.Null : TokenType.Word, word, i);
				i = j;
			}
			else if (c == '@' && sql.startsWith("@@", i) && i + 2 < len && isWordStart(sql.charAt(i + 2)))
			{
				// A system variable (@@name) is a name, not a parameter.
				int j = i + 3;
				while (j < len && (isWordPart(sql.charAt(j)) || sql.charAt(j) == '.'))
					j++;
				add(TokenType.Word, sql.substring(i, j), i);
				i = j;
			}
			else if (c == '?')
			{
				add(TokenType.Parameter, "?", i);
				i++;
			}
			else
			{
				String op = String.valueOf(c);
				for (String two : OPERATORS)
				{
					if (sql.startsWith(two, i))
						op = two;
				}
				add(TokenType.Punct, op, i);
				i += op.length();
			}
		}
		end = new Symbol(TokenType.End, "", len);
	}

	private static boolean isWordStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == '#' || c == '$';
	}

	private static boolean isWordPart(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
	}

	private void add(TokenType type, String text, int position)
	{
		tokens.add(new Symbol(type, text, position));
	}

	public boolean isAtEnd()
	{
		return index >= tokens.size();
	}

	/** The token the stream stands on, not consumed. */
	public Symbol current()
	{
		return isAtEnd() ? end : tokens.get(index);
	}

	public Lexeme peek()
	{
		return current();
	}

	public Lexeme peekToken()
	{
		return current();
	}

	/** The n tokens after the current position, not consumed (fewer at the end). */
	public Lexeme[] lookAhead(int n)
	{
		int count = Math.max(0, Math.min(n, tokens.size() - index));
		Lexeme[] result = new Lexeme[count];
		for (int i = 0; i < count; i++)
			result[i] = tokens.get(index + i);
		return result;
	}

	/** The token after the current one, not consumed. */
	public Lexeme peekSecond()
	{
		return index + 1 < tokens.size() ? tokens.get(index + 1) : end;
	}

	public void advance()
	{
		if (!isAtEnd())
			index++;
	}

	public Lexeme next()
	{
		Lexeme lexeme = current();
		advance();
		return lexeme;
	}

	public Lexeme nextToken()
	{
		return next();
	}

	/** Consumes the current token when it matches word. */
	public boolean skip(String word)
	{
		if (!current().matches(word))
			return false;
		advance();
		return true;
	}

	/** Consumes the current token, which must match word. */
	public void expect(String word) throws ProtocolException
	{
		if (!skip(word))
			throw ParseErrors.syntax("Expected " + word, current());
	}

	public void expectKeyword(String word) throws ProtocolException
	{
		expect(word);
	}
}
