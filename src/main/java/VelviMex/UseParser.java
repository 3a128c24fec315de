package VelviMex;

import java.util.HashSet;
import java.util.Locale;

/**
 * Parsing helpers shared by the statement nodes: table names and specs, statement modifiers,
 * WHERE conditions, and the reserved words.
 */
final class UseParser
{
	private static final HashSet<String> KEYWORDS = new HashSet<String>();
	static
	{
		for (String k : ("SELECT FROM WHERE GROUP BY ORDER HAVING LIMIT OFFSET UNION INTERSECT EXCEPT ALL DISTINCT AS ON "
			+ "JOIN INNER LEFT RIGHT FULL OUTER CROSS AND OR NOT IN IS NULL LIKE BETWEEN EXISTS CASE WHEN THEN ELSE END "
			+ "INSERT INTO VALUES UPDATE SET DELETE UPSERT EXEC EXECUTE ASC DESC TRUE FALSE TOP NULLS PIVOT").split(" "))
			KEYWORDS.add(k);
	}

	/** MySQL statement modifiers, accepted and without effect here. */
	private static final String[] MODIFIERS = { "LOW_PRIORITY", "HIGH_PRIORITY", "DELAYED", "QUICK", "IGNORE" };

	private UseParser()
	{
	}

	/** True for a reserved word, which cannot be an unquoted name or alias. */
	public static boolean isKeyword(String word)
	{
		return word != null && KEYWORDS.contains(word.toUpperCase(Locale.ROOT));
	}

	/** Reads a name (unquoted word or quoted name); anything else is a syntax error. */
	static String parseName(Token token) throws ProtocolException
	{
		Lexeme lexeme = token.current();
		if (lexeme.type != TokenType.Quoted && (lexeme.type != TokenType.Word || isKeyword(lexeme.text)))
			throw ParseErrors.syntax("Expected a name", lexeme);
		token.advance();
		return lexeme.text;
	}

	/** Reads [[catalog.]schema.]name: the parts in order. */
	private static String[] parseQualifiedName(Token token) throws ProtocolException
	{
		String[] parts = { null, null, parseName(token) };
		while (token.current().matches(".") && parts[0] == null)
		{
			token.advance();
			parts[0] = parts[1];
			parts[1] = parts[2];
			parts[2] = parseName(token);
		}
		return parts;
	}

	/** Reads an optional alias: [AS] name. */
	static String parseAlias(Token token) throws ProtocolException
	{
		if (token.skip("AS"))
			return parseName(token);
		Lexeme lexeme = token.current();
		if (lexeme.type == TokenType.Quoted || (lexeme.type == TokenType.Word && !isKeyword(lexeme.text)))
		{
			token.advance();
			return lexeme.text;
		}
		return null;
	}

	/** Reads a table spec: [[catalog.]schema.]name [[AS] alias]. */
	public static QuerySpec parse(Token token) throws Exception
	{
		String[] parts = parseQualifiedName(token);
		return QuerySpec.create(parts[0], parts[1], parts[2], parseAlias(token)).build();
	}

	/** Reads the modifiers that may stand before the name a statement works on. */
	public static void parse(Node node, Token token) throws Exception
	{
		parseModifiers(node, token);
	}

	/** Skips MySQL statement modifiers (LOW_PRIORITY, IGNORE, ...). */
	public static void parseModifiers(Node node, Token token) throws Exception
	{
		boolean found = true;
		while (found)
		{
			found = false;
			for (String modifier : MODIFIERS)
				found |= token.skip(modifier);
		}
	}

	/** Reads a table name [[catalog.]schema.]name, without alias. */
	public static JoinNode parseTableName(Token token) throws Exception
	{
		String[] parts = parseQualifiedName(token);
		return JoinNode.of(QuerySpec.create(parts[0], parts[1], parts[2], null).build());
	}

	/** Reads WHERE condition for the block. */
	public static Condition parseCondition(Token token, QueryBlock block) throws Exception
	{
		token.expect("WHERE");
		return new SqlParser(token, block.getContext()).parseWhere();
	}
}
