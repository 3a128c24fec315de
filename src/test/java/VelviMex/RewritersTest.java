/*
 * Runs SQL through a driver Statement over #TEMP tables that fill loads before each test, and
 * checks the rows and errors that come out after the driver rewrites the query. rows flattens a
 * result set to one string, and fails expects an SQLException with exactly the given message.
 * Every expected string depends on the five rows inserted in fill.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

/** The block rewriters of the rule registry, through a driver Statement over #TEMP tables. */
public class RewritersTest {
    private Statement s;

    @Before
    public void fill() throws Exception {
        // No server is started in this class; the queries read the #TEMP tables filled below.
        s = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x").createStatement();
        for (String r : new String[] { "(1, 'apple', 'fruit', 1)", "(2, 'pear', 'fruit', 0)", "(3, 'leek', 'veg', NULL)" })
            s.executeUpdate("INSERT INTO p#TEMP (id, name, cat, fresh) VALUES " + r);
        for (String r : new String[] { "(10, 1, 'apple')", "(11, 3, 'leek')" })
            s.executeUpdate("INSERT INTO o#TEMP (oid, pid, name) VALUES " + r);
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

    private void fails(String sql, String message) {
        try {
            s.executeQuery(sql);
            fail(sql);
        } catch (SQLException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void starColumnExpanderQualifiesColumnsOfTheJoinedTables() throws Exception {
        assertEquals("10|apple|fruit;11|leek|veg", rows("SELECT oid, o.name, cat FROM o#TEMP o JOIN p#TEMP p ON pid = id ORDER BY oid"));
        // The star expands to o's three columns followed by p's four, in the order the tables are
        // joined.
        assertEquals("10|1|apple|1|apple|fruit|1", rows("SELECT * FROM o#TEMP o JOIN p#TEMP ON pid = id WHERE oid = 10"));
        // Each name occurs once, so every group passes the HAVING. Sorted on the alias in
        // descending order, the first two are pear and leek.
        assertEquals("pear;leek", rows("SELECT name AS n FROM p#TEMP GROUP BY name HAVING COUNT(*) = 1 ORDER BY n DESC LIMIT 2"));
        fails("SELECT name FROM o#TEMP JOIN p#TEMP ON pid = id", "Column 'name' is ambiguous.");
        fails("SELECT oid FROM o#TEMP WHERE nosuch = 1", "Unknown column 'nosuch'.");
    }

    @Test
    public void countDistinctStaysRight() throws Exception {
        // fruit, fruit and veg: two distinct values among three that are not null.
        assertEquals("2|3", rows("SELECT COUNT(DISTINCT cat), COUNT(cat) FROM p#TEMP"));
    }

    @Test
    public void noTableSelectRewriterSelectsConstantsOverTheNestedQuery() throws Exception {
        // the constants go to an outer query; the columns keep their places
        assertEquals("1|apple|x", rows("SELECT 1 AS one, name, 'x' FROM p#TEMP WHERE id = 1"));
        assertEquals("k", rows("SELECT DISTINCT 'k' FROM p#TEMP"));
        assertEquals("k;k;k", rows("SELECT 'k' FROM p#TEMP"));
        assertEquals("3", rows("SELECT 1 + 2"));
        ResultSet r = s.executeQuery("SELECT 'x' AS a, name FROM p#TEMP");
        assertEquals("a", r.getMetaData().getColumnLabel(1));
    }

    @Test
    public void subqueryRewriterTestsPlainOperandsOfLogicAgainstTrue() throws Exception {
        // NOT fresh is NOT (fresh IS TRUE): an unknown fresh is not true
        assertEquals("2;3", rows("SELECT id FROM p#TEMP WHERE NOT fresh ORDER BY id"));
        assertEquals("3", rows("SELECT id FROM (SELECT id, fresh FROM p#TEMP WHERE NOT fresh AND cat = 'veg') x"));
        // Only id 1 is true; for id 3, unknown OR false is not true.
        assertEquals("1", rows("SELECT id FROM p#TEMP WHERE fresh OR id > 5"));
    }
}
