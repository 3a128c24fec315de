package VelviMex;

import java.util.ArrayList;

public class SqlDdlParser {

	/**
	 * Parses a data type name such as "VARCHAR(100)" or "VARCHAR (100)" together with
	 * its parameters. Names containing spaces are matched against the following tokens
	 * and win over a single-word match.
	 * @param tok the token stream to read from.
	 * @param dataTypes Data type names to match, or null to take the next token as is.
	 * @return Data type name and its parameters values.
	 */
	public static NameValuePair parseDataType(Token tok, String[] dataTypes) throws Exception {
		Lexeme nameToken = tok.nextToken();
		String typeName = null;
		String mySqlTypeName = null;
		if (dataTypes != null) {
			Lexeme oneTokenAhead = tok.peekToken();
			for (int i = 0; i < dataTypes.length; i++) {
				final String dt = dataTypes[i];
				// The space count is how many extra tokens the name spans. For example, "DOUBLE
				// PRECISION" needs one look-ahead token.
				int tokenCount = countChar(dt, ' ');
				if (tokenCount>0) {
					// Concatenate multiple tokens to check for match.
					Lexeme[] nextLexemes = tok.lookAhead(tokenCount);
					String nextTextToken = joinTokens(nextLexemes);
					if (StringUtils.equals(dt, nameToken.text + " " + nextTextToken)) {
						// Multiple word data type; its remaining tokens are consumed.
						mySqlTypeName = dt;
						for (int j=0; j<tokenCount; j++) {
							tok.nextToken(); // skip
						}
						break;
					}
				} else {
					// A one-word match does not end the loop. The last matching one-word entry is
					// kept unless a multi-word entry matches, which then wins.
					if (StringUtils.equals(nameToken.text, dt)) {
						typeName = dt;
					}
				}
			}
			if (mySqlTypeName != null) {
				typeName = mySqlTypeName;
			}
		} else {
			typeName = nameToken.text;
		}

		if (typeName != null) {
			Lexeme peekToken = tok.peekToken();
			ArrayList<String> values = new ArrayList<String>();
					
			// Parameters are optional. Without "(" the type comes back with an empty value array.
			if (peekToken.matches("(")) {
				tok.nextToken();
				// If the tokens run out before ")", the values read so far are returned.
				while (!tok.isAtEnd()) {
					Lexeme nextToken = tok.nextToken();
					// A Null-type token inside the parentheses aborts parsing.
					if (nextToken.type == TokenType.Null) {
						throw ParseErrors.create("Invalid data type formatter.");
					} else {
						// A comma is skipped by reading the next token, so "(10,2)" yields
						// ["10","2"].
						if (nextToken.matches(",")) {
							nextToken = tok.nextToken(); // comma; ignored.
						}
						if (nextToken.matches(")")) {
							break;
						}
						values.add(nextToken.text);
					}
				}
			}
			
			return new NameValuePair(typeName, values.toArray(new String[values.size()]));
		}

		// Reached only when dataTypes is given and the name matches none of them.
		throw ParseErrors.create("Invalid data type formatter.");
	}
	
	/**
	 * Formats a type name with the given optional length or precision and scale.
	 */
	public static String formatTypeSpec(String typeName, String lengthOrPrecision, String scale) {
		// ("DECIMAL","10","2") gives "DECIMAL(10,2)". A scale without a length is dropped.
		if (StringUtils.isEmpty(lengthOrPrecision)) {
			return typeName;
		} else if (StringUtils.isEmpty(scale)) {
			return typeName + "(" + lengthOrPrecision + ")";
		}
		
		return typeName + "(" + lengthOrPrecision + "," + scale + ")";
	}
	
	// returns SQL definition of the given column: quoted name, type, primary key and default value.
	public static String columnDefinition(ColumnSpec col, Dialect di) {
		StringBuilder buf = new StringBuilder();
		// The result starts with a space and holds no NOT NULL phrase.
		buf.append(" ").append(di.quote(col.name));
		buf.append(" ").append(formatTypeSpec(TypeMapper.mapType(col.type, di), col.length, col.scale));
		if (col.primaryKey) {
			buf.append(" PRIMARY KEY");
		}
		if (!StringUtils.isEmpty(col.defaultValue)) {
			buf.append(" DEFAULT ").append(col.defaultValue);
		}
		return buf.toString();
	}
	
	/**
	 * Parses a column definition: column name, data type and any following
	 * PRIMARY KEY and NOT NULL phrases.
	 * @param tok Contains tokens to be parsed.
	 * @param dataTypes All potential column data types.
	 * @param parseContext Context of parsing, used to resolve the column name.
	 */
	public static ColumnSpec parseColumnDefinition(Token tok, String[] dataTypes, ParseContext parseContext) throws Exception {
		Lexeme nameToken = tok.nextToken();
		ColumnSpec types = new ColumnSpec();
		types.name = resolveColumnName(nameToken, parseContext);
		NameValuePair dataType = parseDataType(tok, dataTypes);
		types.type = dataType.getName();

		// The first parameter is the length or precision and the second the scale. Any further
		// ones are ignored.
		if (dataType.getValues().length >= 1) {
			types.length = dataType.getValues()[0];
		}
		if (dataType.getValues().length >= 2) {
			types.scale = dataType.getValues()[1];
		}

		// PRIMARY KEY and NOT NULL may come in any order. Parsing stops at the first other token,
		// which is left unread.
		while (true) {
			Lexeme nextToken = tok.peekToken();
			if (nextToken.matches("PRIMARY")) {
				tok.nextToken();
				tok.expectKeyword("KEY");
				types.primaryKey = true;
			} else if (nextToken.matches("NOT")) {
				tok.nextToken();
				tok.expectKeyword("NULL");
				types.nullable = false;
			} else {
				break;
			}
		}

		return types;
	}

	/**
	 * Resolves the column name using the parse context, falling back to the
	 * lexeme's text.
	 * @return a column name from the lexeme and context information.
	 */
	public static String resolveColumnName(Lexeme columnToken, ParseContext parseContext) throws Exception {
		String name = null;
		// A null context or an empty resolved name falls back to the token text.
		if (parseContext != null) {
			name = parseContext.resolve(columnToken);
		}
		if (StringUtils.isEmpty(name)) {
			name = columnToken.text;
		}
		return name;
	}
	
	// Builds an SQL subexpression formatting string of all arguments as columns
	// to negate.
	public static String negatedColumnList(FunctionCall col, ExpressionFormatter formatter) throws Exception {
		StringBuilder buf = new StringBuilder();
		ClauseList args = col.getArguments();
		// Returns null instead of "-()" when there are no arguments. Arguments a and b give "-(a,
		// b)".
		if (args.size() == 0) {
			return null;
		}

		buf.append("-(");
		for (int i=0; i<args.size(); i++) {
			if (i>0) {
				buf.append(", ");
			}
			buf.append(formatter.format((Expression)args.get(i)));
		}
		buf.append(")");
		return buf.toString();
	}
	
	/**
	 * Formats the first argument with a collate clause. A second argument must be a constant
	 * naming the collation. Without one, "x" gives "x collate utf8mb4_unicode_ci".
	 */
	public static String collationClause(FunctionCall func, ExpressionFormatter formatter) throws Exception {
		StringBuilder buf = new StringBuilder();
		ClauseList args = func.getArguments();
		if (args.size() == 0) {
			return null;
		}

		buf.append(formatter.format((Expression)args.get(0)));
		buf.append(" collate ");
		if (args.size() >= 2) {
			buf.append(((ConstantWrapper)args.get(1)).getValue());
		} else {
			buf.append("utf8mb4_unicode_ci");
		}
		return buf.toString();
	}
	
	private static int countChar(String term, char ch) {
		if (term == null) {
			return 0;
		}
		int sum = 0;
		for (int i=0; i<term.length(); i++) {
			if (ch == term.charAt(i)) {
				sum++;
			}
		}
		return sum;
	}
	
	private static String joinTokens(Lexeme[] tokens) {
		if (tokens == null || tokens.length==0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<tokens.length; i++) {
			if (i!=0) {
				buf.append(" ");
			}
			buf.append(tokens[i].text);
		}
		return buf.toString();
	}
	
}
