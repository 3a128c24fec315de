/*
 * Feeds SQL text through SqlParser and checks both the node tree it builds and the canonical SQL
 * each node prints back through toString. Parsing normalises on the way: optional keywords are
 * dropped or spelled out, aliases gain AS, BETWEEN is expanded and AND chains print fully
 * parenthesised. Every case goes through the one parse helper, which builds a fresh parser for
 * each call, so no parser state carries over between statements.
 */
package VelviMex;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Statement texts parsed through SqlParser, the tree read back through its SQL text.
 */
public class SqlParserTest
{
	private static Node parse(String sql) throws Exception
	{
		return new SqlParser().parse(sql);
	}

	@Test
	public void selectWithJoinsConditionsAndTail() throws Exception
	{
		SelectBlock select = (SelectBlock) parse("select distinct o.Id, c.Name AS Customer, COUNT(*) n FROM Orders o "
			+ "INNER JOIN Customers c ON o.CustomerId = c.Id LEFT OUTER JOIN Refunds r ON r.OrderId = o.Id "
			+ "WHERE NOT o.Total BETWEEN 1 AND ? AND (c.Name LIKE 'A%' OR c.Tag NOT IN ('x', 'y')) AND r.Id IS NULL "
			+ "GROUP BY o.Id, c.Name HAVING COUNT(*) > 1 ORDER BY n DESC, o.Id LIMIT 10 OFFSET 20;");
		// "COUNT(*) n" gains AS, INNER JOIN prints as JOIN, LEFT OUTER JOIN prints as LEFT,
		// BETWEEN 1 AND ? becomes a >= and <= pair, and the trailing semicolon is gone.
		assertEquals("SELECT DISTINCT o.Id, c.Name AS Customer, COUNT(*) AS n FROM Orders AS o JOIN Customers AS c "
			+ "ON o.CustomerId = c.Id LEFT JOIN Refunds AS r ON r.OrderId = o.Id WHERE ((NOT (o.Total >= 1 AND o.Total <= ?) "
			+ "AND (c.Name LIKE 'A%' OR c.Tag NOT IN ('x', 'y'))) AND r.Id IS NULL) GROUP BY o.Id, c.Name "
			+ "HAVING COUNT(*) > 1 ORDER BY n DESC, o.Id LIMIT 10 OFFSET 20", select.toString());
		assertEquals(Integer.valueOf(10), select.getLimit());
		// Three tables: Orders plus the two joined ones.
		assertEquals(3, select.getTableCount());
		assertEquals(JoinType.LEFT, select.getJoins().get(1).getJoinType());
		// The three WHERE conjuncts nest to the left, ((a AND b) AND c), so the top node's right
		// side is the last one, r.Id IS NULL.
		AndFilter where = (AndFilter) select.getCondition();
		assertEquals(FilterOperator.And, where.getOperator());
		ArgumentKey isNull = (ArgumentKey) where.getRight();
		assertEquals(Operator.IS, isNull.getOperator());
		assertEquals("r", ((ColumnRef) isNull.getLeft()).getTableName());
	}

	@Test
	public void selectWithSubqueriesCaseParametersAndUnion() throws Exception
	{
		Node node = parse("SELECT Id, CASE WHEN Price > 5 THEN 'high' ELSE 'low' END AS Band FROM Products p "
			+ "WHERE EXISTS (SELECT 1 FROM Variants v WHERE v.ProductId = p.Id) AND Vendor = @vendor "
			+ "AND Id IN (SELECT ProductId FROM Featured) UNION ALL SELECT Id, TIMESTAMPADD(SECOND, 5, CreatedAt) FROM Archive");
		assertEquals("SELECT Id, CASE WHEN Price > 5 THEN 'high' ELSE 'low' END AS Band FROM Products AS p "
			+ "WHERE ((EXISTS (SELECT 1 FROM Variants AS v WHERE v.ProductId = p.Id) AND Vendor = @vendor) "
			+ "AND Id IN (SELECT ProductId FROM Featured)) UNION ALL SELECT Id, TIMESTAMPADD(SECOND, 5, CreatedAt) FROM Archive",
			node.toString());
		CompositeNode union = (CompositeNode) node;
		SelectBlock left = (SelectBlock) union.getLeft();
		// Index 1 is the CASE column, which the parser keeps as a function call.
		FunctionCall band = (FunctionCall) left.getSelectList().get(1);
		// CASE arguments: [operand or NULL, when, then, else]
		assertEquals(4, band.getArguments().size());
		// A searched CASE has no operand, so its first argument is a NULL literal.
		assertTrue(((Literal) band.getArguments().get(0)).getConstant().isNull());
		// The same left nesting, ((EXISTS AND Vendor) AND IN), puts the vendor comparison on the
		// right side of the inner AND.
		ArgumentKey vendor = (ArgumentKey) ((AndFilter) ((AndFilter) left.getCondition()).getLeft()).getRight();
		assertTrue(vendor instanceof ParameterComparison);
		// The parameter name is stored without its @ sign.
		assertEquals("vendor", vendor.getRight().getName());
		FunctionCall add = (FunctionCall) union.getRight().getSelectList().get(1);
		// The unit SECOND stays a keyword rather than becoming a column reference.
		assertTrue(add.getArguments().get(0) instanceof Keyword);
	}

	@Test
	public void insertValuesAndFromTemporaryTable() throws Exception
	{
		InsertQuery insert = (InsertQuery) parse("INSERT INTO Customers (FirstName, LastName) VALUES ('Ann', ?)");
		assertEquals("INSERT INTO Customers (FirstName, LastName) VALUES ('Ann', ?)", insert.toString());
		assertArrayEquals(new String[] { "FirstName", "LastName" }, insert.getColumnDefinitions());
		assertEquals("Ann", insert.getColumns().get(0).getValue().getLiteral().asString(null));
		assertEquals(MutationType.INSERT, new DmlStatement(insert).getMutationType());

		InsertQuery batch = (InsertQuery) parse("INSERT INTO Customers (FirstName) SELECT FirstName FROM Customers#TEMP");
		// For INSERT ... SELECT the table name resolved is the #TEMP source table, not the
		// Customers target.
		assertEquals("Customers#TEMP", Names.tableName(batch));
		assertEquals("INSERT INTO Customers (FirstName) SELECT FirstName FROM Customers#TEMP", batch.toString());
	}

	@Test
	public void upsertUpdateDeleteAndExec() throws Exception
	{
		assertTrue(parse("UPSERT INTO Products (Id, Title) VALUES (1, 'x')") instanceof UpsertQuery);
		UpdateQuery update = (UpdateQuery) parse("UPDATE Products SET Title = 'new', Price = Price * 2 WHERE Id = 5");
		// Arithmetic inside an assignment prints parenthesised.
		assertEquals("UPDATE Products SET Title = 'new', Price = (Price * 2) WHERE Id = 5", update.toString());
		assertEquals("Title", update.getAssignments().get(0).getColumnName());
		assertEquals("DELETE FROM Products WHERE Id = 7", parse("DELETE FROM Products WHERE Id = 7").toString());
		DeleteQuery batchDelete = (DeleteQuery) parse("DELETE FROM Products WHERE EXISTS SELECT Id FROM Products#TEMP");
		// The EXISTS form without parentheses is accepted, and again the name resolved is the
		// #TEMP table.
		assertEquals("Products#TEMP", Names.tableName(batchDelete));

		ExecuteQuery exec = (ExecuteQuery) parse("EXEC StagedUploadsCreate @Resource = 'IMAGE', FileName = 'a.png', HttpMethod = ?");
		assertEquals("StagedUploadsCreate", exec.getTableName());
		// The @ before Resource is dropped in the printed form, so both named-argument spellings
		// come back alike.
		assertEquals("EXEC StagedUploadsCreate Resource = 'IMAGE', FileName = 'a.png', HttpMethod = ?", exec.toString());
	}

	@Test
	public void showUseDescribeAndSessionStatements() throws Exception
	{
		ShowStatement show = (ShowStatement) parse("SHOW FULL COLUMNS FROM `shop`.`Orders` LIKE 'Id%'");
		// Kind codes are compared as the parser assigns them, and FULL is kept separately as the
		// scope.
		assertEquals(4, show.getKind());
		assertEquals("FULL", show.getScope());
		// The LIKE pattern becomes the right side of a comparison, with its quotes stripped.
		assertEquals("Id%", ((Literal) ((ArgumentKey) show.getCondition()).getRight()).getText());
		ShowStatement tables = (ShowStatement) parse("SHOW TABLES WHERE Name = 'Orders'");
		// A single comparison prints without surrounding parentheses.
		assertEquals("Name = 'Orders'", tables.getCondition().toString());
		assertEquals("utf%", ((Literal) ((ArgumentKey) ((ShowStatement) parse("SHOW CHARSET LIKE 'utf%'")).getCondition()).getRight()).getText());
		assertEquals(34, ((ShowStatement) parse("SHOW TRIGGERS")).getKind());

		// The LOW_PRIORITY modifier is skipped and only the database name is kept.
		assertEquals("shop", ((UseStatement) parse("USE LOW_PRIORITY shop")).getDatabaseName());
		QueryNode describe = (QueryNode) parse("DESCRIBE Orders o");
		final StringBuilder seen = new StringBuilder();
		// The visitor is handed the described table spec, which prints with its alias.
		describe.accept(spec -> seen.append(spec));
		assertEquals("Orders AS o", seen.toString());
		assertTrue(parse("SET NAMES utf8mb4") instanceof StatementNode);
	}

	@Test
	public void createTableReadsColumnsThroughDdlParser() throws Exception
	{
		CreateTableQuery create = (CreateTableQuery) parse("CREATE TABLE Staging (Id INT PRIMARY KEY, \"Unit Price\" DECIMAL(10, 2) NOT NULL)");
		// Unquoted names print quoted, and DECIMAL(10, 2) loses its space.
		assertEquals("CREATE TABLE Staging ( \"Id\" INT PRIMARY KEY, \"Unit Price\" DECIMAL(10,2) NOT NULL )", create.toString());
		assertFalse(create.getColumnSpecs().get(1).nullable);
	}

	@Test
	public void syntaxErrorsNameTokenAndPosition() throws Exception
	{
		try
		{
			parse("SELECT Id FROM WHERE Id = 1");
			fail();
		}
		catch (ProtocolException e)
		{
			// Positions count from 1: "SELECT Id FROM " is 15 characters, so WHERE sits at
			// position 16, where a table name was due.
			assertEquals("Syntax error: Expected a name, found 'WHERE' at position 16.", e.getMessage());
		}
		try
		{
			parse("SELECT 'open FROM t");
			fail();
		}
		catch (ProtocolException e)
		{
			// The unclosed quote opens right after "SELECT ", at position 8.
			assertTrue(e.getMessage().contains("position 8"));
		}
		try
		{
			parse("INSERT INTO t (a, b) VALUES (1)");
			fail();
		}
		catch (ProtocolException e)
		{
			// Two columns meet one value, and the error points at VALUES, which starts after 21
			// characters, at position 22.
			assertTrue(e.getMessage().contains("'VALUES' at position 22"));
		}
	}

	@Test
	public void lowerCaseKeywordsParseInAnyLocale() throws Exception
	{
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
		try
		{
			assertEquals(Integer.valueOf(1), ((SelectBlock) parse("select Id from Orders limit 1")).getLimit());
			SelectBlock join = (SelectBlock) parse("select o.Id from Orders o inner join Customers c on o.CustomerId = c.Id");
			assertEquals(JoinType.INNER, join.getJoins().get(0).getJoinType());
			assertEquals("UNION ALL", ((CompositeNode) parse("select Id from Orders union all select Id from Refunds")).getOperator());
		}
		finally
		{
			java.util.Locale.setDefault(locale);
		}
	}
}
