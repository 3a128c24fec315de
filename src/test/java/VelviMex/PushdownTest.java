/*
 * Runs BulkQueryOptimizer.analyze on parsed SELECT statements and checks the coverage it reports
 * and the clauses it leaves to the engine, grouped by ClauseKind.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * The pushdown analysis of the GraphQL connector (BulkQueryOptimizer) on SELECTs over the shipped
 * Products schema: what the API takes and what is left to the engine, per clause.
 */
public class PushdownTest
{
	/**
	 * Each analyze call replaces this optimizer, so tests read its clauses right after the call
	 * they made.
	 */
	private static BulkQueryOptimizer optimizer;

	private static PushdownResult analyze(String sql) throws Exception
	{
		optimizer = new BulkQueryOptimizer();
		// The settings only need to describe a shop; analysis of a parsed statement is checked
		// without any request being asserted.
		optimizer.setConnection(new ConnectionSettings("test", "ShopURL=http://127.0.0.1:1/;AuthScheme=AccessToken;AccessToken=x"), null);
		return optimizer.analyze((SelectStatement) new SqlParser().parse(sql));
	}

	@Test
	public void columnsSortKeyAndOnePageLimitArePushedWhole() throws Exception
	{
		assertEquals(CompletionState.Full, analyze("SELECT Id, Title FROM Products ORDER BY Title LIMIT 1").getCoverage());
		// Full coverage leaves no clause for the engine.
		assertTrue(optimizer.clauses.isEmpty());
	}

	@Test
	public void clausesTheApiCannotTakeAreLeftToTheEngine() throws Exception
	{
		// A function in the select list, an equality on Title, ordering by Description and a
		// 100000-row limit are each left to the engine, which makes the coverage Partial.
		assertEquals(CompletionState.Partial, analyze("SELECT UPPER(Title) FROM Products WHERE Title = 'Hat' ORDER BY Description LIMIT 100000").getCoverage());
		assertEquals("[UPPER(Title)]", optimizer.clauses.get(ClauseKind.SelectListItem).toString());
		assertEquals("[Title = 'Hat']", optimizer.clauses.get(ClauseKind.Where).toString());
		List<Object> order = optimizer.clauses.get(ClauseKind.OrderBy);
		assertEquals(1, order.size());
		assertEquals("Description", ((OrderItem) order.get(0)).getColumnName());
		assertEquals("[100000]", optimizer.clauses.get(ClauseKind.Limit).toString());
	}

	@Test
	public void joinIsNotPushed() throws Exception
	{
		// A join leaves coverage Empty and is recorded as one Join clause.
		assertEquals(CompletionState.Empty, analyze("SELECT p.Id FROM Products p JOIN ProductVariants v ON v.ProductId = p.Id").getCoverage());
		assertEquals(1, optimizer.clauses.get(ClauseKind.Join).size());
	}
}
