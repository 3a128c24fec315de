/*
 * Checks join rules in two ways. rows runs SQL through a driver Statement over the #TEMP tables
 * that fill creates, and flattens the result. plan parses a query, applies one JoinCriteriaRule if
 * it accepts the block, and returns the block's SQL text. The tests cover EXISTS and IN turned
 * into semi or anti joins, outer joins made inner, and WHERE equalities moved into ON. They also
 * cover IS NOT NULL dropped on join keys, DISTINCT dropped on unique columns, and projection
 * aliases in GROUP BY, HAVING and ORDER BY.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The join rules of the rule registry: through a driver Statement over #TEMP tables, and the plans they make. */
public class JoinRulesTest {
    private Statement s;
    private final List<Exception> errors = new Vector<Exception>();

    @Before
    public void fill() throws Exception {
        s = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x").createStatement();
        // Product prices are 2.5, 4, NULL and 3; leek's NULL drives the NOT IN and IS NULL cases.
        for (String r : new String[] { "(1, 'apple', 'fruit', 2.5)", "(2, 'pear', 'fruit', 4)", "(3, 'leek', 'veg', NULL)", "(4, 'kale', 'veg', 3)" })
            s.executeUpdate("INSERT INTO p#TEMP (id, name, cat, price) VALUES " + r);
        // Orders as (oid, pid, qty): product 1 has qty 5 and 2, product 2 has qty 1, and products
        // 3 and 4 have no orders.
        for (String r : new String[] { "(10, 1, 5)", "(11, 2, 1)", "(12, 1, 2)" })
            s.executeUpdate("INSERT INTO o#TEMP (oid, pid, qty) VALUES " + r);
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private String rows(String sql) throws SQLException {
        ResultSet r = s.executeQuery(sql);
        int n = r.getMetaData().getColumnCount();
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            for (int i = 1; i <= n; i++)
                b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
        }
        return b.toString();
    }

    /** The query as the rule leaves it. */
    private String plan(JoinCriteriaRule rule, String sql) throws Exception {
        QueryBlock q = (QueryBlock) new SqlParser().parse(sql);
        // The rule changes the block in place, so q.toString() shows the rewrite; a rule that does
        // not accept the block leaves the text as parsed.
        if (rule.accepts(q))
            rule.apply(q, ResultSink.forBlock(q));
        // Any error a rule reports into the shared list fails the check, with the list shown as
        // the message.
        assertTrue(errors.toString(), errors.isEmpty());
        return q.toString();
    }

    @Test
    public void existsBecomesSemiOrAntiJoin() throws Exception {
        // product 1 has two matching orders and comes once, with its own columns only
        assertEquals("1|apple|fruit|2.5", rows("SELECT * FROM p#TEMP p WHERE EXISTS (SELECT 1 FROM o#TEMP o WHERE o.pid = p.id AND o.qty > 1)"));
        // Only products 1 and 2 have orders, so NOT EXISTS keeps leek and kale.
        assertEquals("leek;kale", rows("SELECT name FROM p#TEMP p WHERE NOT EXISTS (SELECT * FROM o#TEMP o WHERE p.id = o.pid) ORDER BY id"));
        // an EXISTS without correlation keeps all rows or none
        assertEquals("0", rows("SELECT COUNT(*) FROM p#TEMP WHERE EXISTS (SELECT 1 FROM o#TEMP WHERE qty > 10)"));
        // Order 10 has qty 5, so this uncorrelated EXISTS holds and all four products count,
        // against 0 above, where no qty exceeds 10.
        assertEquals("4", rows("SELECT COUNT(*) FROM p#TEMP WHERE EXISTS (SELECT 1 FROM o#TEMP WHERE qty > 4)"));
        // The rewrite joins to a DISTINCT subquery, which keeps product 1 from appearing once per
        // matching order.
        assertTrue(plan(new ExistsSemiJoinRule(null, errors), "SELECT id FROM p#TEMP p WHERE EXISTS (SELECT 1 FROM o#TEMP o WHERE o.pid = p.id)")
            .contains("JOIN (SELECT DISTINCT"));
    }

    @Test
    public void inSubqueryBecomesSemiOrAntiJoin() throws Exception {
        // Orders with qty below 5 are 11 (pid 2) and 12 (pid 1), so apple and pear match.
        assertEquals("apple;pear", rows("SELECT name FROM p#TEMP WHERE id IN (SELECT o.pid FROM o#TEMP o WHERE o.qty < 5) ORDER BY id"));
        assertEquals("leek;kale", rows("SELECT name FROM p#TEMP WHERE id NOT IN (SELECT pid FROM o#TEMP) ORDER BY id"));
        // NOT IN a list that holds a null is never true; a null value is NOT IN an empty list
        assertEquals("", rows("SELECT name FROM p#TEMP WHERE price NOT IN (SELECT price FROM p#TEMP WHERE cat = 'veg')"));
        // No qty exceeds 9, so the list is empty, and leek, the only NULL-priced product, passes.
        assertEquals("leek", rows("SELECT name FROM p#TEMP WHERE price IS NULL AND price NOT IN (SELECT qty FROM o#TEMP WHERE qty > 9)"));
        try {
            s.executeQuery("SELECT name FROM p#TEMP WHERE id IN (SELECT pid, qty FROM o#TEMP)");
            fail();
        } catch (SQLException e) {
            // A two-column subquery under IN is refused with a message that quotes the subquery
            // text.
            assertEquals("The sub-query of IN must give one column: SELECT pid, qty FROM o#TEMP.", e.getMessage());
        }
    }

    @Test
    public void outerJoinBecomesInnerWhenWhereRejectsItsNullRows() throws Exception {
        // o.qty > 1 is never true on a NULL-extended row, so the rule drops LEFT from the join.
        assertFalse(plan(new DefaultJoinRule(JoinPolicy.ValuesConstrainedCriteria, null, errors),
            "SELECT p.name FROM p#TEMP p LEFT JOIN o#TEMP o ON o.pid = p.id WHERE o.qty > 1").contains("LEFT"));
        // The IS NULL branch lets NULL-extended rows through, so the LEFT JOIN must stay.
        assertTrue(plan(new DefaultJoinRule(JoinPolicy.ValuesConstrainedCriteria, null, errors),
            "SELECT p.name FROM p#TEMP p LEFT JOIN o#TEMP o ON o.pid = p.id WHERE o.qty IS NULL OR o.qty > 1").contains("LEFT JOIN"));
        // Apple's orders have qty 5 and 2, both over 1, so apple appears twice; pear's qty 1
        // fails.
        assertEquals("apple;apple", rows("SELECT p.name FROM p#TEMP p LEFT JOIN o#TEMP o ON o.pid = p.id WHERE o.qty > 1"));
        // Leek and kale have no orders, so only their NULL-extended rows pass IS NULL.
        assertEquals("leek;kale", rows("SELECT p.name FROM p#TEMP p LEFT JOIN o#TEMP o ON o.pid = p.id WHERE o.qty IS NULL ORDER BY p.id"));
    }

    @Test
    public void whereEqualityBecomesInnerJoinCondition() throws Exception {
        String plan = plan(new InnerJoinRewriter(null, errors), "SELECT p.name FROM p#TEMP p, o#TEMP o WHERE o.pid = p.id AND o.qty > 1");
        // The equality linking the two tables moves into ON, while the single-table filter stays
        // in WHERE.
        assertTrue(plan, plan.contains("JOIN o#TEMP AS o ON o.pid = p.id WHERE o.qty > 1"));
        assertEquals("apple;apple", rows("SELECT p.name FROM p#TEMP p, o#TEMP o WHERE o.pid = p.id AND o.qty > 1"));
    }

    @Test
    public void isNotNullOnJoinKeyIsDropped() throws Exception {
        String plan = plan(new MinimizeIsnullKeyColumnRule(null, errors),
            "SELECT p.name FROM p#TEMP p JOIN o#TEMP o ON o.pid = p.id WHERE o.pid IS NOT NULL AND p.price IS NOT NULL");
        // An inner-join row matched by o.pid = p.id cannot have a NULL o.pid, so that test is
        // dropped; p.price is not a join key and its test stays.
        assertTrue(plan, plan.endsWith("WHERE p.price IS NOT NULL"));
        // the key column of an outer-joined table can be null
        assertTrue(plan(new MinimizeIsnullKeyColumnRule(null, errors),
            "SELECT p.name FROM p#TEMP p LEFT JOIN o#TEMP o ON o.pid = p.id WHERE o.pid IS NOT NULL").contains("o.pid IS NOT NULL"));
    }

    @Test
    public void distinctIsDroppedOnUniqueColumns() throws Exception {
        String grouped = "SELECT DISTINCT cat FROM (SELECT cat, COUNT(*) AS n FROM p#TEMP GROUP BY cat) g";
        // cat is the GROUP BY key of the derived table, so its values are already unique and
        // DISTINCT is removed.
        assertFalse(plan(new RemoveDistinctIfColumnUniqueRule(null, errors), grouped).contains("DISTINCT cat FROM ("));
        // n is a count that several groups can share, so DISTINCT is kept.
        assertTrue(plan(new RemoveDistinctIfColumnUniqueRule(null, errors), "SELECT DISTINCT n FROM (SELECT cat, COUNT(*) AS n FROM p#TEMP GROUP BY cat) g")
            .startsWith("SELECT DISTINCT"));
        assertEquals("fruit;veg", rows(grouped + " ORDER BY cat"));
        // Both categories have two products, so the counts 2 and 2 collapse to one row.
        assertEquals("2", rows("SELECT DISTINCT n FROM (SELECT cat, COUNT(*) AS n FROM p#TEMP GROUP BY cat) g"));
    }

    @Test
    public void projectionAliasesResolveInGroupByHavingAndOrderBy() throws Exception {
        // Excluding id 3 leaves fruit with 2 rows and veg with 1; HAVING n > 1 keeps only fruit,
        // shown in upper case through the alias c.
        assertEquals("FRUIT|2", rows("SELECT UPPER(cat) AS c, COUNT(*) AS n FROM p#TEMP WHERE id <> 3 GROUP BY c HAVING n > 1 ORDER BY c"));
        // Ids 1 and 2, plus id 3 through its NULL price, give k = 2, 3 and 4; ordering by 0 - k
        // sorts k descending as 4, 3, 2.
        assertEquals("4|veg;3|fruit;2|fruit", rows("SELECT id + 1 AS k, cat FROM p#TEMP WHERE id < 3 OR price IS NULL ORDER BY 0 - k"));
    }
}
