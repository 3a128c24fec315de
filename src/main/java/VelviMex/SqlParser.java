/*
 * Turns the text of one statement into a tree of nodes by recursive descent. parse sets up a fresh
 * token cursor and context and resets the parameter count, then parseStatement picks a branch from
 * the first word. Queries go through parseQuery, parseQueryTerm and parseSelect, while expressions
 * descend one precedence level per method: OR, AND, NOT, predicates, additive, multiplicative,
 * unary, primary. The cursor, context and parameterCount are fields that every method reads and
 * advances, so the methods run in the order the grammar reads tokens, and one instance parses one
 * statement at a time.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The SQL parser: turns the text of one statement into its parse tree. SELECT (with joins,
 * sub-queries and set operations), INSERT, UPSERT, UPDATE, DELETE, EXEC and CREATE TABLE parse
 * here; SHOW, USE, DESCRIBE and the session statements (SET, BEGIN, COMMIT, ...) parse in
 * their own nodes.
 * A syntax error is a ProtocolException that names the token and its position.
 */
public class SqlParser
{
	/** Functions whose first argument is a bare unit word (see {@link Keyword}). */
	private static final String[] UNIT_FUNCTIONS = { "TIMESTAMPADD", "TIMESTAMPDIFF", "DATEADD", "DATEDIFF", "DATEPART", "DATENAME", "EXTRACT" };

	/**
	 * Every parse method reads from this cursor and leaves it at the first token it did not
	 * consume; the next method in the grammar starts there.
	 */
	private Token token;
	private ParseContext context;
	/**
	 * Numbers positional ? parameters in reading order; parse resets it so the first ? of each
	 * statement gets 1.
	 */
	private int parameterCount;
	/** The name the connection's system variables are kept under (see {@link #systemVariable}). */
	private String connection;

	/**
	 * Leaves connection null, so each @@ variable gets a NULL connection argument in
	 * systemVariable.
	 */
	public SqlParser()
	{
	}

	/** A parser for the statements of the named connection. */
	public SqlParser(String connection)
	{
		this.connection = connection;
	}

	/** A parser that reads from a token stream (used for conditions of the statement nodes). */
	SqlParser(Token token, ParseContext context)
	{
		// Shares the caller's cursor, so a condition read here consumes the caller's tokens;
		// parameterCount starts at 0.
		this.token = token;
		this.context = context;
	}

	/** Parses one statement (a trailing ; is allowed). */
	public Node parse(String sql) throws ProtocolException
	{
		// Replacing the cursor and context and resetting the count lets one parser handle
		// statements one after another.
		token = new Token(sql);
		context = new CloneableContext(null);
		parameterCount = 0;
		Node node;
		try
		{
			node = parseStatement();
		}
		catch (ProtocolException e)
		{
			// Rethrown unchanged so the token and position it names are kept; any other failure is
			// wrapped below.
			throw e;
		}
		catch (Exception e)
		{
			throw ExceptionFactory.wrap(e);
		}
		// One trailing ; is skipped; any token still left fails, e.g. "SELECT 1 2" stops at "2".
		token.skip(";");
		if (!token.isAtEnd())
			throw ParseErrors.syntax("Unexpected token", token.current());
		return node;
	}

	private Node parseStatement() throws Exception
	{
		Lexeme first = token.current();
		// A leading ( starts a parenthesized query, as in "(SELECT a FROM t) UNION SELECT b FROM
		// u".
		if (first.matches("SELECT") || first.matches("("))
			return parseQuery();
		if (first.matches("INSERT") || first.matches("UPSERT"))
		{
			token.advance();
			UseParser.parseModifiers(null, token);
			token.skip("INTO");
			// first still holds the keyword read before advance, so it tells INSERT from UPSERT
			// after modifiers and the optional INTO are gone.
			return parseWrite(first.matches("INSERT") ? new InsertQuery(context) : new UpsertQuery(context));
		}
		if (first.matches("UPDATE"))
			return parseUpdate();
		if (first.matches("DELETE"))
			return parseDelete();
		if (first.matches("EXEC") || first.matches("EXECUTE"))
			return parseExec();
		if (first.matches("CREATE"))
			return parseCreateTable();
		// These nodes get the cursor at their first word and read the rest of the statement
		// themselves.
		if (first.matches("SHOW"))
			return new ShowStatement(token, context);
		if (first.matches("USE"))
			return new UseStatement(token, context);
		if (first.matches("DESCRIBE") || first.matches("DESC"))
			return new QueryNode(token, context);
		for (String word : new String[] { "SET", "BEGIN", "START", "COMMIT", "ROLLBACK" })
		{
			if (first.matches(word))
				return new StatementNode(token, context);
		}
		throw ParseErrors.syntax("Unsupported statement", first);
	}

	// ------------------------------------------------------------------ queries

	/** query [UNION [ALL] | INTERSECT | EXCEPT query]... [ORDER BY] [LIMIT] [OFFSET] */
	private JoinNode parseQuery() throws Exception
	{
		JoinNode query = parseQueryTerm();
		// Set operators chain to the left: A UNION B EXCEPT C builds Composite(Composite(A, B),
		// C).
		while (token.current().matches("UNION") || token.current().matches("INTERSECT") || token.current().matches("EXCEPT"))
		{
			String operator = token.next().text.toUpperCase(Locale.ROOT);
			// ALL is added to the operator text ("UNION ALL"); DISTINCT is dropped, so "UNION
			// DISTINCT" yields plain "UNION".
			if (token.skip("ALL"))
				operator += " ALL";
			else
				token.skip("DISTINCT");
			query = new CompositeNode(context, query, operator, parseQueryTerm());
		}
		// ORDER BY, LIMIT and OFFSET after the last term apply to the whole result: the single
		// select, or the outermost composite.
		ClauseList<OrderItem> orderBy = new ClauseList<OrderItem>();
		if (token.skip("ORDER"))
		{
			token.expect("BY");
			do
				orderBy.add(parseOrderItem());
			while (token.skip(","));
		}
		Expression limit = null;
		Expression offset = null;
		if (token.skip("LIMIT"))
		{
			// Read with parseUnary, so a sign or a parenthesized expression works but "a + b" does
			// not; "LIMIT 10, 5" gives offset 10 and count 5.
			limit = parseUnary();
			if (token.skip(","))
			{
				// MySQL form LIMIT offset, count
				offset = limit;
				limit = parseUnary();
			}
		}
		if (token.skip("OFFSET"))
		{
			// A later OFFSET replaces an offset from the two-value LIMIT: "LIMIT 10, 5 OFFSET 20"
			// ends with offset 20.
			offset = parseUnary();
			if (!token.skip("ROWS"))
				token.skip("ROW");
		}
		if (query instanceof SelectBlock)
		{
			SelectBlock select = (SelectBlock) query;
			select.getOrderBy().addAll(orderBy);
			if (limit != null)
				select.setLimit(limit);
			if (offset != null)
				select.setOffset(offset);
		}
		else if (query instanceof CompositeNode)
		{
			CompositeNode set = (CompositeNode) query;
			set.getOrderBy().addAll(orderBy);
			if (limit != null)
				set.setLimit(limit);
			if (offset != null)
				set.setOffset(offset);
		}
		return query;
	}

	private JoinNode parseQueryTerm() throws Exception
	{
		if (token.skip("("))
		{
			// Recursing into parseQuery lets a parenthesized term carry its own set operators,
			// ORDER BY and LIMIT.
			JoinNode query = parseQuery();
			token.expect(")");
			return query;
		}
		return parseSelect();
	}

	private SelectBlock parseSelect() throws Exception
	{
		token.expect("SELECT");
		SelectStatement select = new SelectStatement(context);
		if (token.skip("DISTINCT"))
			select.setDistinct(true);
		else
			token.skip("ALL");
		// TOP is read with parsePrimary, so "TOP 10" and "TOP (expr)" both work; it is stored as
		// the limit.
		if (token.skip("TOP"))
			select.setLimit(parsePrimary());
		// The select list needs at least one item; items are comma separated.
		do
			select.getSelectList().add(parseSelectItem());
		while (token.skip(","));
		// FROM is optional, so "SELECT 1" has no spec.
		if (token.skip("FROM"))
			select.setSpec(parseFrom());
		if (token.skip("WHERE"))
			select.setCondition(parseWhere());
		if (token.skip("GROUP"))
		{
			token.expect("BY");
			do
				select.getGroupBy().add(parseExpression());
			while (token.skip(","));
		}
		if (token.skip("HAVING"))
			select.setHaving(parseWhere());
		return select;
	}

	private Expression2 parseSelectItem() throws Exception
	{
		if (token.skip("*"))
			return new DummyColumn();
		// "t.*" is found by peeking three tokens without consuming them, then advancing past all
		// three; the DummyColumn is bound to table t.
		Lexeme[] ahead = token.lookAhead(3);
		if (ahead.length == 3 && ahead[0].isName() && ahead[1].matches(".") && ahead[2].matches("*"))
		{
			token.advance();
			token.advance();
			token.advance();
			return new DummyColumn(QuerySpec.forTable(ahead[0].text).build());
		}
		Expression2 item = parseExpression();
		String alias = UseParser.parseAlias(token);
		if (alias != null)
			item.setAlias(alias);
		return item;
	}

	private OrderItem parseOrderItem() throws Exception
	{
		// parseAdditive stops before comparison operators, so DESC, ASC or NULLS can follow the
		// key directly.
		Expression2 expression = parseAdditive();
		SortDirection direction = SortDirection.Asc;
		if (token.skip("DESC"))
			direction = SortDirection.Desc;
		else
			token.skip("ASC");
		// null means no NULLS clause; SortContext.sort then sorts nulls first when ascending and
		// last when descending.
		String nulls = null;
		if (token.skip("NULLS"))
		{
			Lexeme which = token.next();
			if (!which.matches("FIRST") && !which.matches("LAST"))
				throw ParseErrors.syntax("Expected FIRST or LAST", which);
			nulls = which.text.toUpperCase(Locale.ROOT);
		}
		return new OrderItem(expression, direction, nulls, null);
	}

	/** table [[INNER|LEFT|RIGHT|FULL [OUTER]|CROSS] JOIN table [ON condition] | , table]... */
	private QuerySpec parseFrom() throws Exception
	{
		// Joins build up on a builder copied from the first table; each loop pass reads one join,
		// and the loop ends at the first token that starts none.
		QuerySpec.Builder from = QuerySpec.copyOf(parseTableRef());
		while (true)
		{
			JoinType type;
			// A comma is a cross join and a bare JOIN is inner; INNER, CROSS, LEFT, RIGHT and FULL
			// map to JoinType.valueOf of the upper-cased word.
			if (token.skip(","))
				type = JoinType.CROSS;
			else if (token.skip("JOIN"))
				type = JoinType.INNER;
			else if (token.current().matches("INNER") || token.current().matches("CROSS"))
			{
				type = JoinType.valueOf(token.next().text.toUpperCase(Locale.ROOT));
				token.expect("JOIN");
			}
			else if (token.current().matches("LEFT") || token.current().matches("RIGHT") || token.current().matches("FULL"))
			{
				type = JoinType.valueOf(token.next().text.toUpperCase(Locale.ROOT));
				token.skip("OUTER");
				token.expect("JOIN");
			}
			else
				break;
			QuerySpec joined = parseTableRef();
			Condition on = null;
			// Every join but CROSS needs ON: "a LEFT JOIN b ON a.id = b.id" gives LEFT with that
			// condition, and "a, b" gives CROSS with null.
			if (type != JoinType.CROSS)
			{
				token.expect("ON");
				on = parseWhere();
			}
			from.withJoin(new JoinClause(type, joined, on));
		}
		return from.build();
	}

	private QuerySpec parseTableRef() throws Exception
	{
		QuerySpec spec;
		// A parenthesized table reference is a derived query with an optional alias.
		if (token.skip("("))
		{
			JoinNode query = parseQuery();
			token.expect(")");
			spec = QuerySpec.createQuery(query).withAlias(UseParser.parseAlias(token)).build();
		}
		else
			spec = UseParser.parse(token);
		// PIVOT may follow any table reference, plain or derived.
		return token.current().matches("PIVOT") ? parsePivot(spec) : spec;
	}

	/**
	 * source PIVOT (aggregate(column) FOR column IN (value, ...)) [AS alias]: a nested SELECT * of
	 * the source whose rows {@link PivotRowSet} turns into one column a value. The PIVOT call takes
	 * the aggregate's name (COUNT as the count marker) and the values; the spec keeps the aggregate
	 * and the pivoted column, which the engine groups the rows by.
	 */
	private QuerySpec parsePivot(QuerySpec source) throws Exception
	{
		// Consumes the word PIVOT, which parseTableRef only peeked at.
		token.advance();
		token.expect("(");
		Lexeme at = token.current();
		Expression2 aggregate = parseExpression();
		if (!(aggregate instanceof FunctionCall))
			throw ParseErrors.syntax("Expected an aggregate", at);
		token.expect("FOR");
		// This local list shadows the parser's context field, which is reached below as
		// this.context; it holds the aggregate and then the FOR column.
		ClauseList<Expression2> context = new ClauseList<Expression2>();
		context.add(aggregate);
		context.add(new ColumnReference((String) null, UseParser.parseName(token)));
		token.expect("IN");
		token.expect("(");
		String name = ((FunctionCall) aggregate).getName().toUpperCase();
		ClauseList<Expression2> arguments = new ClauseList<Expression2>();
		arguments.add(new Keyword("COUNT".equals(name) ? "_@@@PIVOT_COUNT_AGGREGATION@@@_" : name));
		do
		{
			Expression2 value = parseExpression();
			// A column reference adds its name and any other value its text, each as a keyword
			// after the aggregate name.
			arguments.add(new Keyword(value instanceof ColumnRef ? value.getName() : value.getText()));
		}
		while (token.skip(","));
		token.expect(")");
		token.expect(")");
		FunctionCall pivot = new FunctionCall("PIVOT", arguments);
		SelectStatement all = new SelectStatement(this.context);
		all.getSelectList().add(new DummyColumn());
		all.setSpec(source);
		String alias = UseParser.parseAlias(token);
		// Without an alias, the pivoted result takes the source's reference name.
		return QuerySpec.createQuery(all).withAlias(alias != null ? alias : source.getReferenceName()).withPivot(pivot, context).build();
	}

	// ------------------------------------------------------------------ data changes

	/** [INSERT|UPSERT] INTO spec [(columns)] VALUES (values) | [(columns)] query */
	private WriteQuery parseWrite(WriteQuery write) throws Exception
	{
		// The target is read first; the column list in parentheses is optional.
		write.setSpec(UseParser.parse(token));
		ClauseList<Expression2> columns = new ClauseList<Expression2>();
		if (token.skip("("))
		{
			do
				columns.add(new ColumnReference(null, UseParser.parseName(token), null, false, false, false));
			while (token.skip(","));
			token.expect(")");
		}
		if (token.current().matches("VALUES"))
		{
			Lexeme at = token.next();
			token.expect("(");
			ArrayList<Expression2> values = new ArrayList<Expression2>();
			do
				values.add(parseExpression());
			while (token.skip(","));
			token.expect(")");
			// Counts must match, so "INSERT INTO t VALUES (1)" with no column list fails: 1 value,
			// 0 columns.
			if (values.size() != columns.size())
				throw ParseErrors.syntax("The number of values does not match the number of columns", at);
			// Each column and value pair becomes column = value, a ParameterComparison when the
			// value is a parameter.
			for (int i = 0; i < values.size(); i++)
				write.getAssignments().add(comparison(columns.get(i), Operator.EQUAL, values.get(i)));
		}
		else
			parseRowQuery(write, columns);
		return write;
	}

	/** The query that gives the rows of a write, and its temporary table. */
	private void parseRowQuery(WriteQuery write, ClauseList<Expression2> columns) throws Exception
	{
		// The row query form keeps the column list as given, which may be empty.
		write.columns = columns;
		write.query = parseQuery();
		write.tempName = temporaryTable(write.query);
	}

	private static String temporaryTable(JoinNode query)
	{
		// The name is kept only when the query reads from a temporary table; otherwise it is null.
		QuerySpec from = query == null ? null : query.getSpec();
		return from != null && from.isTemporary() ? from.getName() : null;
	}

	/** UPDATE spec SET column = value, ... [WHERE condition] | UPDATE spec (columns) query */
	private UpdateQuery parseUpdate() throws Exception
	{
		token.expect("UPDATE");
		UseParser.parseModifiers(null, token);
		UpdateQuery update = new UpdateQuery(context);
		update.setSpec(UseParser.parse(token));
		// "UPDATE t (a, b) SELECT ..." takes its rows from a query, like the INSERT query form.
		if (token.current().matches("("))
		{
			ClauseList<Expression2> columns = new ClauseList<Expression2>();
			token.advance();
			do
				columns.add(new ColumnReference(null, UseParser.parseName(token), null, false, false, false));
			while (token.skip(","));
			token.expect(")");
			parseRowQuery(update, columns);
			return update;
		}
		token.expect("SET");
		do
		{
			// Targets are read with parsePrimary and must be column references, so "SET t.a = 1"
			// works but "SET 1 = 2" fails.
			Expression2 column = parsePrimary();
			if (!(column instanceof ColumnRef))
				throw ParseErrors.syntax("Expected a column", token.current());
			token.expect("=");
			update.getAssignments().add(comparison(column, Operator.EQUAL, parseExpression()));
		}
		while (token.skip(","));
		if (token.skip("WHERE"))
			update.setCondition(parseWhere());
		return update;
	}

	/** DELETE [FROM] spec [WHERE condition] */
	private DeleteQuery parseDelete() throws Exception
	{
		token.expect("DELETE");
		UseParser.parseModifiers(null, token);
		// FROM is optional: "DELETE t WHERE ..." and "DELETE FROM t WHERE ..." parse the same.
		token.skip("FROM");
		DeleteQuery delete = new DeleteQuery(context);
		delete.setSpec(UseParser.parse(token));
		if (token.skip("WHERE"))
		{
			delete.setCondition(parseWhere());
			// With WHERE EXISTS (...), the subquery's temporary table name is kept on the delete.
			if (delete.getCondition() instanceof ExistsCondition)
				delete.tempName = temporaryTable(delete.getCondition().getSubquery().getQuery());
		}
		return delete;
	}

	/** EXEC[UTE] name [[@]arg = value | value], ... */
	private ExecuteQuery parseExec() throws Exception
	{
		// Skips EXEC or EXECUTE.
		token.advance();
		ExecuteQuery exec = new ExecuteQuery(context);
		exec.setSpec(UseParser.parseTableName(token).getSpec());
		// A procedure name alone, with or without a trailing ;, has no arguments.
		if (token.isAtEnd() || token.current().matches(";"))
			return exec;
		do
		{
			Lexeme name = token.current();
			// "@id = 5" or "id = 5" is a named argument, which becomes id = 5 with the parameter's
			// first character dropped; a bare ? or any other value is a positional argument in the
			// select list.
			if ((name.type == TokenType.Parameter && !name.matches("?") || name.isName()) && token.peekSecond().matches("="))
			{
				token.advance();
				token.advance();
				String argument = name.type == TokenType.Parameter ? name.text.substring(1) : name.text;
				exec.getAssignments().add(comparison(new ColumnReference(null, argument, null, false, false, false), Operator.EQUAL, parseExpression()));
			}
			else
				exec.getSelectList().add(parseExpression());
		}
		while (token.skip(","));
		return exec;
	}

	/** CREATE TABLE spec (column definition, ...), the columns read by {@link SqlDdlParser}. */
	private CreateTableQuery parseCreateTable() throws Exception
	{
		token.expect("CREATE");
		token.expect("TABLE");
		CreateTableQuery create = new CreateTableQuery(context);
		create.setSpec(UseParser.parseTableName(token).getSpec());
		token.expect("(");
		do
			create.getColumnSpecs().add(SqlDdlParser.parseColumnDefinition(token, null, context));
		while (token.skip(","));
		token.expect(")");
		return create;
	}

	// ------------------------------------------------------------------ conditions

	/** A condition; an expression that is no condition is a syntax error. */
	Condition parseWhere() throws Exception
	{
		// Kept so the error points at the start of the expression, not at where parsing stopped.
		Lexeme at = token.current();
		Expression2 e = parseExpression();
		if (!(e instanceof Condition))
			throw ParseErrors.syntax("Expected a condition", at);
		return (Condition) e;
	}

	/** An expression or condition: or-expression. */
	private Expression2 parseExpression() throws Exception
	{
		// OR binds looser than AND: "a OR b AND c" becomes Or(a, And(b, c)); both sides chain to
		// the left.
		Expression2 left = parseAnd();
		while (token.skip("OR"))
			left = new AndFilter(left, FilterOperator.Or, parseAnd());
		return left;
	}

	private Expression2 parseAnd() throws Exception
	{
		Expression2 left = parseNot();
		while (token.skip("AND"))
			left = new AndFilter(left, FilterOperator.And, parseNot());
		return left;
	}

	private Expression2 parseNot() throws Exception
	{
		// Recursing lets NOT nest: "NOT NOT x" gives two NotPredicates.
		if (token.skip("NOT"))
			return new NotPredicate(parseNot());
		return parsePredicate();
	}

	private Expression2 parsePredicate() throws Exception
	{
		if (token.skip("EXISTS"))
		{
			// EXISTS takes its query with or without parentheses.
			boolean parenthesized = token.skip("(");
			JoinNode query = parseQuery();
			if (parenthesized)
				token.expect(")");
			return new ExistsCondition(new SubqueryExpression(query));
		}
		Expression2 left = parseAdditive();
		Lexeme op = token.current();
		Operator operator = comparisonOperator(op);
		// One comparison is taken; its right side is another additive expression.
		if (operator != null)
		{
			token.advance();
			return comparison(left, operator, parseAdditive());
		}
		if (token.skip("IS"))
		{
			// After IS only [NOT] DISTINCT FROM or [NOT] NULL may follow; "IS TRUE" fails with
			// "Expected NULL".
			boolean not = token.skip("NOT");
			if (token.skip("DISTINCT"))
			{
				token.expect("FROM");
				return comparison(left, not ? Operator.NOT_DISTINCT_FROM : Operator.DISTINCT_FROM, parseAdditive());
			}
			Lexeme value = token.next();
			if (value.type != TokenType.Null)
				throw ParseErrors.syntax("Expected NULL", value);
			return comparison(left, not ? Operator.IS_NOT : Operator.IS, Literal.nullLiteral());
		}
		boolean not = false;
		// NOT after an operand is consumed only before LIKE, IN or BETWEEN; otherwise the operand
		// is returned and NOT is left for the caller.
		if (token.current().matches("NOT"))
		{
			Lexeme next = token.peekSecond();
			if (!next.matches("LIKE") && !next.matches("IN") && !next.matches("BETWEEN"))
				return left;
			token.advance();
			not = true;
		}
		if (token.skip("LIKE"))
		{
			Condition like = comparison(left, Operator.LIKE, parseAdditive());
			return not ? new NotPredicate(like) : like;
		}
		if (token.skip("IN"))
		{
			token.expect("(");
			Expression2 list;
			// "IN (SELECT ...)" is a subquery; otherwise the list holds one or more additive
			// expressions.
			if (token.current().matches("SELECT"))
				list = new SubqueryExpression(parseQuery());
			else
			{
				ArrayList<Expression> items = new ArrayList<Expression>();
				do
					items.add(parseAdditive());
				while (token.skip(","));
				list = new ArrayValue(items.toArray(new Expression[items.size()]));
			}
			token.expect(")");
			return comparison(left, not ? Operator.NOT_IN : Operator.IN, list);
		}
		if (token.skip("BETWEEN"))
		{
			Expression2 low = parseAdditive();
			token.expect("AND");
			Expression2 high = parseAdditive();
			// "x BETWEEN 1 AND 5" becomes x >= 1 AND x <= 5; left is cloned so the two comparisons
			// do not share a node. The bounds are additive, so this AND is not read as a logical
			// AND.
			Condition between = new AndFilter(comparison(left, Operator.BIGGER_EQUAL, low), FilterOperator.And,
				comparison((Expression2) left.clone(), Operator.SMALLER_EQUAL, high));
			return not ? new NotPredicate(between) : between;
		}
		return left;
	}

	private static Operator comparisonOperator(Lexeme op)
	{
		// Only punctuation can be a comparison; "==" is accepted as "=", and "!=" as "<>".
		if (op.type != TokenType.Punct)
			return null;
		switch (op.text)
		{
			case "=":
			case "==":
				return Operator.EQUAL;
			case "<>":
			case "!=":
				return Operator.NOT_EQUAL;
			case "<":
				return Operator.SMALLER;
			case "<=":
				return Operator.SMALLER_EQUAL;
			case ">":
				return Operator.BIGGER;
			case ">=":
				return Operator.BIGGER_EQUAL;
			default:
				return null;
		}
	}

	/** A comparison; one whose value is a parameter is a {@link ParameterComparison}. */
	private static Criterion comparison(Expression left, Operator operator, Expression right)
	{
		// Only the right side is checked, so "a = ?" is a ParameterComparison but "? = a" is a
		// plain Criterion.
		if (right instanceof ParameterExpression)
			return new ParameterComparison(left, operator, right);
		return new Criterion(left, operator, right);
	}

	// ------------------------------------------------------------------ expressions

	private Expression2 parseAdditive() throws Exception
	{
		Expression2 left = parseMultiplicative();
		while (true)
		{
			// +, - and || share one precedence level and chain to the left: "a - b + c" is (a - b)
			// + c.
			ArithmeticOperator op = token.skip("+") ? ArithmeticOperator.PLUS : token.skip("-") ? ArithmeticOperator.MINUS
				: token.skip("||") ? ArithmeticOperator.CONCAT : null;
			if (op == null)
				return left;
			left = new BinaryExpression(op, left, parseMultiplicative());
		}
	}

	private Expression2 parseMultiplicative() throws Exception
	{
		Expression2 left = parseUnary();
		while (true)
		{
			// *, / and % bind tighter than + and -: "a + b * c" is a + (b * c).
			ArithmeticOperator op = token.skip("*") ? ArithmeticOperator.MULTIPLY : token.skip("/") ? ArithmeticOperator.DIVIDE
				: token.skip("%") ? ArithmeticOperator.MODULUS : null;
			if (op == null)
				return left;
			left = new BinaryExpression(op, left, parseUnary());
		}
	}

	private Expression2 parseUnary() throws Exception
	{
		// A unary plus is dropped.
		if (token.skip("+"))
			return parseUnary();
		if (token.skip("-"))
		{
			Expression2 operand = parseUnary();
			// A minus on a number literal folds into its text: "-5" gives "-5" and "- -5" gives
			// "5"; any other operand becomes 0 - operand.
			if (operand instanceof Literal && ((Literal) operand).getConstant().getDataType() == DataType.NUMBER)
			{
				String text = ((Literal) operand).getText();
				return new Literal(DataType.NUMBER, text.startsWith("-") ? text.substring(1) : "-" + text);
			}
			return new BinaryExpression(ArithmeticOperator.MINUS, new Literal(DataType.NUMBER, "0"), operand);
		}
		return parsePrimary();
	}

	private Expression2 parsePrimary() throws Exception
	{
		Lexeme lexeme = token.current();
		switch (lexeme.type)
		{
			case Number:
				token.advance();
				return new Literal(DataType.NUMBER, lexeme.text);
			case String:
				token.advance();
				return new Literal(DataType.STRING, lexeme.text);
			case Null:
				token.advance();
				return Literal.nullLiteral();
			case Parameter:
				token.advance();
				// Each ? gets the next number, 1, 2, ...; named parameters such as :x or @x get 0.
				return new ParameterExpression(lexeme.text, lexeme.text.equals("?") ? ++parameterCount : 0);
			default:
				break;
		}
		if (token.skip("("))
		{
			// Parentheses hold either a subquery or any expression, conditions included.
			Expression2 inner = token.current().matches("SELECT") ? new SubqueryExpression(parseQuery()) : parseExpression();
			token.expect(")");
			return inner;
		}
		if (lexeme.matches("TRUE") || lexeme.matches("FALSE"))
		{
			token.advance();
			return new Literal(DataType.BOOLEAN, lexeme.text.toUpperCase());
		}
		if (lexeme.matches("CASE"))
			return parseCase();
		// DATE 'x', TIME 'x' and TIMESTAMP 'x' (the JDBC escapes {d 'x'}, {t 'x'}, {ts 'x'}) are the text 'x'
		if ((lexeme.matches("DATE") || lexeme.matches("TIME") || lexeme.matches("TIMESTAMP")) && token.peekSecond().type == TokenType.String)
		{
			token.advance();
			return parsePrimary();
		}
		// A word followed by ( is a call even when it is a keyword; a keyword not followed by ( is
		// a syntax error.
		boolean call = lexeme.type == TokenType.Word && token.peekSecond().matches("(");
		if (!lexeme.isName() || (!call && lexeme.type == TokenType.Word && UseParser.isKeyword(lexeme.text)))
			throw ParseErrors.syntax("Unexpected token", lexeme);
		token.advance();
		if (call)
			return parseCall(lexeme.text);
		if (lexeme.text.startsWith("@@"))
			return systemVariable(lexeme.text);
		// [[schema.]table.]column
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(lexeme.text);
		boolean quoted = lexeme.type == TokenType.Quoted;
		// At most three parts are read: "s.t.c" is schema s, table t, column c, and "t.c" is table
		// t; quoted follows the last part read.
		while (token.current().matches(".") && parts.size() < 3)
		{
			token.advance();
			Lexeme part = token.current();
			parts.add(UseParser.parseName(token));
			quoted = part.type == TokenType.Quoted;
		}
		String name = parts.get(parts.size() - 1);
		QuerySpec table = parts.size() == 1 ? null
			: QuerySpec.create(parts.size() == 3 ? parts.get(0) : null, parts.get(parts.size() - 2), (String) null).build();
		return new ColumnReference(table, name, null, quoted, false, false);
	}

	/**
	 * @@[GLOBAL.|SESSION.]name as the call MYSQL_SYSTEM_VARIABLE(name, qualifier, connection), its
	 * column named as written. Variable names are matched in lower case, as MySQL keeps them.
	 */
	private Expression2 systemVariable(String text)
	{
		// "@@session.sql_mode" gives the arguments "sql_mode", "SESSION" and the connection;
		// "@@version" has no dot, so its qualifier is NULL.
		String name = text.substring(2);
		int dot = name.indexOf('.');
		ClauseList<Expression2> args = new ClauseList<Expression2>();
		args.add(new Literal(DataType.STRING, name.substring(dot + 1).toLowerCase()));
		args.add(dot < 0 ? Literal.nullLiteral() : new Literal(DataType.STRING, name.substring(0, dot).toUpperCase()));
		args.add(connection == null ? Literal.nullLiteral() : new Literal(DataType.STRING, connection));
		return new FunctionCall("MYSQL_SYSTEM_VARIABLE", text, args);
	}

	/** name( [DISTINCT] args | * ) with the ( already current. */
	private Expression2 parseCall(String name) throws Exception
	{
		token.expect("(");
		FunctionCall call = new FunctionCall(name, new ClauseList<Expression2>());
		// "f()" has no arguments, so DISTINCT or * cannot follow.
		if (token.skip(")"))
			return call;
		call.setDistinct(token.skip("DISTINCT"));
		boolean unit = false;
		// The name is matched without regard to case.
		for (String f : UNIT_FUNCTIONS)
			unit |= f.equalsIgnoreCase(name);
		if (token.skip("*"))
			call.getArguments().add(new DummyColumn());
		else if (name.equalsIgnoreCase("CAST"))
		{
			call.getArguments().add(parseExpression());
			token.expect("AS");
			// Tokens inside the type's parentheses are joined without spaces: "CAST(x AS
			// decimal(10, 2))" gives the keyword "DECIMAL(10,2)".
			StringBuilder type = new StringBuilder(token.next().text);
			if (token.skip("("))
			{
				type.append('(');
				while (!token.current().matches(")") && !token.isAtEnd())
					type.append(token.next().text);
				type.append(')');
				token.expect(")");
			}
			call.getArguments().add(new Keyword(type.toString().toUpperCase(Locale.ROOT)));
		}
		else
		{
			do
			{
				Lexeme lexeme = token.current();
				// In a unit function a first bare word followed by , or FROM is a unit keyword:
				// "DATEADD(day, 1, d)" gives DAY, and "EXTRACT(year FROM d)" gives YEAR.
				if (unit && call.getArguments().isEmpty() && lexeme.type == TokenType.Word
					&& (token.peekSecond().matches(",") || token.peekSecond().matches("FROM")))
				{
					token.advance();
					call.getArguments().add(new Keyword(lexeme.text.toUpperCase(Locale.ROOT)));
				}
				else
					call.getArguments().add(parseExpression());
			}
			while (token.skip(",") || token.skip("FROM"));
		}
		token.expect(")");
		return call;
	}

	/** CASE [operand] WHEN x THEN y ... [ELSE z] END as the call CASE(operand|NULL, x, y, ..., z). */
	private Expression2 parseCase() throws Exception
	{
		token.expect("CASE");
		ClauseList<Expression2> args = new ClauseList<Expression2>();
		// A searched CASE gets NULL as its operand: "CASE WHEN c THEN 1 ELSE 0 END" gives
		// CASE(NULL, c, 1, 0), and "CASE x WHEN 1 THEN 'a' END" gives CASE(x, 1, 'a').
		args.add(token.current().matches("WHEN") ? Literal.nullLiteral() : parseExpression());
		// At least one WHEN is needed; "CASE x END" fails here.
		if (!token.current().matches("WHEN"))
			throw ParseErrors.syntax("Expected WHEN", token.current());
		while (token.skip("WHEN"))
		{
			args.add(parseExpression());
			token.expect("THEN");
			args.add(parseExpression());
		}
		if (token.skip("ELSE"))
			args.add(parseExpression());
		token.expect("END");
		return new FunctionCall("CASE", args);
	}
}
