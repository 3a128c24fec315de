/*
 * Exercises query rewriters of the SQL engine on queries parsed from text, over two small #TEMP
 * tables that fill inserts through a driver Statement before each test. Results are compared as
 * flattened strings from rows, either through the driver or through evaluate, which runs a parsed
 * SelectBlock directly with SelectEvaluator. The tests check that a block's result cache can be
 * cleared, that leading joins get nested into a derived table, and that a MAX aggregate becomes a
 * sorted single-row read when the source does the filtering.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The engine's rewriters and visitors outside the rule registry, over queries the parser builds from SQL text. */
public class EngineRewritersTest {
    /**
     * Kept as BaseConnection rather than Connection so evaluate and plan can reach its settings
     * and temporaryTables.
     */
    private BaseConnection c;
    private Statement s;
    /**
     * Vector is a synchronized list; it collects exceptions the rewriters report, and the
     * nested-join test asserts it stays empty.
     */
    private final List<Exception> errors = new Vector<Exception>();

    @Before
    public void fill() throws Exception {
        c = (BaseConnection) DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x");
        s = c.createStatement();
        // Product rows as (id, name, cat, price); leek's price is NULL, and the fruit prices are
        // 2.5 and 4.
        for (String r : new String[] { "(1, 'apple', 'fruit', 2.5)", "(2, 'pear', 'fruit', 4)", "(3, 'leek', 'veg', NULL)", "(4, 'kale', 'veg', 3)" })
            s.executeUpdate("INSERT INTO p#TEMP (id, name, cat, price) VALUES " + r);
        // Order rows as (oid, pid, qty): product 1 has two orders, product 2 has one, and products
        // 3 and 4 have none.
        for (String r : new String[] { "(10, 1, 5)", "(11, 2, 1)", "(12, 1, 2)" })
            s.executeUpdate("INSERT INTO o#TEMP (oid, pid, qty) VALUES " + r);
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    static String rows(ResultSet r) throws SQLException {
        int n = r.getMetaData().getColumnCount();
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            for (int i = 1; i <= n; i++)
                b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
        }
        return b.toString();
    }

    private String rows(String sql) throws SQLException {
        return rows(s.executeQuery(sql));
    }

    /** The query evaluated by the engine over the connection's tables. */
    private String evaluate(SelectBlock q) throws Exception {
        // The evaluator's output is wrapped in a ShopifyResultSet on the test statement so that
        // the same rows helper can flatten it. Table access is layered as SystemTables around
        // ShopifyTables, which gets the connection's temporary tables and the query.
        return rows(new ShopifyResultSet((ShopifyStatement) s,
            new SelectEvaluator(c.settings, new SystemTables(c.settings, new ShopifyTables(c.settings, c.temporaryTables, q))).execute(q)));
    }

    @Test
    public void clearCachedResultsVisitorLetsGoOfTheNestedRows() throws Exception {
        // the second copy of the nested query is read from the block's cache
        String twice = "SELECT a.name, b.id FROM (SELECT id, name FROM p#TEMP WHERE id > 2) a JOIN (SELECT id, name FROM p#TEMP WHERE id > 2) b ON a.id = b.id ORDER BY b.id";
        // The driver run gives the expected text; the same SQL is then parsed and evaluated
        // directly so that its block's result cache can be inspected.
        assertEquals("leek|3;kale|4", rows(twice));
        SelectBlock q = (SelectBlock) new SqlParser().parse(twice);
        assertEquals("leek|3;kale|4", evaluate(q));
        // Two identical subqueries leave one cache entry, since the second is read from the cache.
        assertEquals(1, q.getResultCache().size());
        new ClearCachedResultsVisitor(null, errors).visit(q, null, ResultSink.forBlock(q));
        assertTrue(q.getResultCache().isEmpty());
        q = (SelectBlock) new SqlParser().parse("SELECT (SELECT MAX(qty) FROM o#TEMP) AS m, id FROM p#TEMP");
        // For a scalar subquery in the select list, the visitor drops the held query itself, so
        // getQuery is null afterwards.
        new ClearCachedResultsVisitor(null, errors).visit(q, null, ResultSink.forBlock(q));
        assertNull(((SubqueryExpression) q.getSelectList().get(0)).getQuery());
    }

    @Test
    public void nestedJoinRewriterNestsTheJoinsBeforeTheLast() throws Exception {
        SelectBlock q = (SelectBlock) new SqlParser().parse("SELECT p.name, q.qty FROM p#TEMP p JOIN o#TEMP o ON o.pid = p.id "
            + "LEFT JOIN o#TEMP q ON q.oid = o.oid AND q.qty > 1 JOIN (SELECT cat FROM p#TEMP WHERE id = 1) k ON k.cat = p.cat WHERE o.qty < 5");
        QueryAnalyzer analyzer = new QueryAnalyzer(q, null, errors);
        SelectBlock r = (SelectBlock) new NestedJoinRewriter(analyzer).rewrite(analyzer, ResultSink.forBlock(q));
        // The inner join and the LEFT JOIN are wrapped into one parenthesised derived table with a
        // generated alias. Only the last join, onto subquery k, stays outside. The compound ON
        // gains parentheses, and each table gains AS.
        assertEquals("SELECT p.name, q.qty FROM (p#TEMP AS p JOIN o#TEMP AS o ON o.pid = p.id LEFT JOIN o#TEMP AS q ON (q.oid = o.oid AND q.qty > 1)) "
            + "AS mj1234567890 JOIN (SELECT cat FROM p#TEMP WHERE id = 1) AS k ON k.cat = p.cat WHERE o.qty < 5", r.toString());
        // a single join is left as it is
        q = (SelectBlock) new SqlParser().parse("SELECT p.name FROM p#TEMP p JOIN o#TEMP o ON o.pid = p.id");
        analyzer = new QueryAnalyzer(q, null, errors);
        // With a single join there is nothing to nest, and rewrite signals this by returning null.
        assertNull(new NestedJoinRewriter(analyzer).rewrite(analyzer, ResultSink.forBlock(q)));
        assertTrue(errors.isEmpty());
    }

    private static PlanContext plan(BaseConnection c, String sql) throws Exception {
        // The parsed query is wrapped in a DmlStatement so that a PlanContext can carry it
        // together with the connection settings.
        return new PlanContext(c.settings, new DmlStatement((QueryBlock) new SqlParser().parse(sql)));
    }

    @Test
    public void minMaxOrderRewriterReadsOneSortedRow() throws Exception {
        PlanContext ctx = plan(c, "SELECT MAX(price) AS m FROM p#TEMP WHERE cat = 'fruit'");
        MinMaxOrderRewriter r = new MinMaxOrderRewriter(ctx, null);
        SelectBlock q = (SelectBlock) r.rewriteQuery(ctx);
        // MAX(price) becomes an outer MAX over an inner query sorted descending with LIMIT 1, so
        // only one row is read; fruit prices 2.5 and 4 give 4.
        assertEquals("SELECT MAX(m) FROM (SELECT p#TEMP.price AS m FROM p#TEMP WHERE cat = 'fruit' ORDER BY p#TEMP.price DESC LIMIT 1)", q.toString());
        assertEquals("4", evaluate(q));
        // A grouped aggregate is not rewritten, and rewriteQuery returns null for it.
        assertNull(r.rewriteQuery(plan(c, "SELECT MIN(price) AS m FROM p#TEMP GROUP BY cat")));
        // the plan holds when the source does the filters, not when one is left to the engine (its LIMIT would come first)
        ctx = plan(c, "SELECT MAX(Title) AS t FROM Products");
        // With no WHERE clause, the candidate plan for MAX(Title) reports Partial coverage.
        assertEquals(PushdownLevel.Partial, r.planSelect(new CandidatePlan((SelectStatement) ctx.getConnection().getStatement().getSelect()), ctx, false).getCoverage());
        ctx = plan(c, "SELECT MAX(Title) AS t FROM Products WHERE Vendor = 'x'");
        assertNull(r.planSelect(new CandidatePlan((SelectStatement) ctx.getConnection().getStatement().getSelect()), ctx, false));
    }
}
