package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Before;
import org.junit.Test;

/** The SQL engine through a driver Statement, over #TEMP tables that INSERT fills. */
public class SqlEngineTest {
    private Statement s;

    @Before
    public void fill() throws Exception {
        // The shop URL points at loopback port 1; every statement below reads only #TEMP tables
        // that INSERT fills.
        Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x");
        s = c.createStatement();
        // leek has a NULL price, which the NULL ordering, IS NOT NULL, AVG and MEDIAN checks
        // depend on; prices mix the integers 4 and 3 with the decimal 2.5.
        String[] rows = {
            "(1, 'apple', 'fruit', 2.5)", "(2, 'pear', 'fruit', 4)", "(3, 'leek', 'veg', NULL)", "(4, 'kale', 'veg', 3)" };
        for (String r : rows)
            assertEquals(1, s.executeUpdate("INSERT INTO p#TEMP (id, name, cat, price) VALUES " + r));
        // Product 1 has two orders and product 2 has one; products 3 and 4 have none, which the
        // outer joins show.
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

    private void fails(String sql, String message) {
        try {
            s.executeQuery(sql);
            fail(sql);
        } catch (SQLException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void evaluatesExpressionsAggregatesAndJoinsLocally() throws Exception {
        // Worked: 1 + 2 * 3 = 7, SUBSTRING('apple', 2, 2) = 'pp', price 2.5 gives 'lo' and price 4
        // gives 'hi'.
        assertEquals("7|ab|1|APPLE|pp|lo;7|ab|1|PEAR|ea|hi",
            rows("SELECT 1 + 2 * 3, 'a' || 'b', ABS(-1), UPPER(name), SUBSTRING(name, 2, 2), "
                + "CASE WHEN price > 3 THEN 'hi' ELSE 'lo' END FROM p#TEMP WHERE cat = 'fruit' ORDER BY id"));
        // 'a.b.c' is cut before its second '.', 97 is the code of the first letter of 'apple', and
        // 5 is the length of 'apple'.
        assertEquals("a.b|97|1|5|123456", rows("SELECT SUBSTRING_INDEX('a.b.c', '.', 2), UNICODE(name), TOSTRING(id), "
            + "OCTET_LENGTH(name), EXTRACT(MICROSECOND FROM '2024-01-01 10:00:00.123456') FROM p#TEMP WHERE id = 1"));
        // kale is the only non-fruit row whose price is not NULL.
        assertEquals("kale", rows("SELECT name FROM p#TEMP WHERE id IN (2, 4) AND price IS NOT NULL AND cat IS DISTINCT FROM 'fruit'"));
        // the same aggregate in the select list and in HAVING is one column
        assertEquals("fruit|2|6.5|apple", rows("SELECT cat, COUNT(*) AS n, SUM(price), MIN(name) FROM p#TEMP "
            + "GROUP BY cat HAVING SUM(price) > 4 ORDER BY cat DESC"));
        // MEDIAN of an odd and of an even number of values
        assertEquals("4|2|3.1666666666666665|3|2.5",
            rows("SELECT COUNT(*), COUNT(DISTINCT cat), AVG(price), MEDIAN(price), MEDIAN(id) FROM p#TEMP"));
        assertEquals("fruit;veg", rows("SELECT DISTINCT cat FROM p#TEMP ORDER BY cat"));
        // a null price sorts first ascending, last descending, and where NULLS FIRST/LAST puts it
        assertEquals("leek;apple;kale;pear", rows("SELECT name FROM p#TEMP ORDER BY price"));
        assertEquals("apple;kale;pear;leek", rows("SELECT name FROM p#TEMP ORDER BY price NULLS LAST"));
        assertEquals("leek;pear;kale;apple", rows("SELECT name FROM p#TEMP ORDER BY price DESC NULLS FIRST"));
        // OFFSET 1 skips order 10. Order 11 gives 1 * 4 = 4, which stays an integer, and order 12
        // gives 2 * 2.5 = 5.0, which is decimal.
        assertEquals("pear|4;apple|5.0", rows("SELECT p.name, o.qty * p.price AS tot FROM o#TEMP o "
            + "INNER JOIN p#TEMP p ON o.pid = p.id ORDER BY o.oid LIMIT 2 OFFSET 1"));
        // LEFT JOIN keeps leek and kale with a null oid, and apple appears once for each of its
        // two orders.
        assertEquals("apple|10;apple|12;pear|11;leek|null;kale|null",
            rows("SELECT p.name, o.oid FROM p#TEMP p LEFT JOIN o#TEMP o ON o.pid = p.id ORDER BY p.id, o.oid"));

        fails("SELECT NOSUCH(1) FROM p#TEMP", "The function 'NOSUCH' is not supported.");
        fails("SELECT ABS(1, 2) FROM p#TEMP", "Wrong number of arguments for the function 'ABS': 2.");
        // MOD takes the type of a double or decimal operand, else the right operand's
        assertEquals("1|2.5000000000|1;1|1.0000000000|0", rows("SELECT MOD(7, 3), MOD(price, 3), MOD(id, 2) FROM p#TEMP WHERE id < 3 ORDER BY id"));
        // Two text operands get a message of their own, apart from the argument count checked
        // next.
        fails("SELECT MOD(name, 'x') FROM p#TEMP", "Invalid MOD expression.");
        fails("SELECT MOD(7) FROM p#TEMP", "Wrong number of arguments for the function 'MOD': 1.");
    }

    @Test
    public void rewriteRulesTurnFunctionsAndFiltersIntoWhatTheEngineRuns() throws Exception {
        // IFNULL/IIF/NULLIF become CASE, DATEADD('day', ...) the engine's DATEADD
        assertEquals("2.5|cheap|fruit|2024-02-01 00:00:00.0;-1|cheap|null|2024-02-01 00:00:00.0",
            rows("SELECT IFNULL(price, -1), IIF(price > 3, 'dear', 'cheap'), NULLIF(cat, 'veg'), "
                + "DATEADD('day', 1, '2024-01-31') FROM p#TEMP WHERE id = 1 OR id = 3 ORDER BY id"));
        // a computed date compares with a date text as a date
        assertEquals("2", rows("SELECT id FROM p#TEMP WHERE DATEADD('day', 1, '2024-01-31') = '2024-02-01' AND id = 2"));
        // STDDEV/VAR_POP are the population aggregates STDEVP/VARP
        ResultSet r = s.executeQuery("SELECT STDDEV(price), VAR_POP(price) FROM p#TEMP");
        // Population figures over 2.5, 4 and 3, with the NULL skipped: the mean is 3.1667, the
        // variance is 1.1667 / 3 = 0.3889 and its root is 0.6236.
        assertTrue(r.next());
        assertEquals(0.6236, r.getDouble(1), 1e-4);
        assertEquals(0.3889, r.getDouble(2), 1e-4);
        // OR of equalities on one column (IN), LIKE without a wildcard (equals)
        assertEquals("apple;leek;kale", rows("SELECT name FROM p#TEMP WHERE id = 1 OR id = 3 OR name = 'kale' ORDER BY id"));
        // With no wildcard, only the exact text 'pear' matches.
        assertEquals("2", rows("SELECT id FROM p#TEMP WHERE name LIKE 'pear'"));
        // '%a%' matches apple, pear and kale; cat LIKE 'fruit' then drops kale.
        assertEquals("1;2", rows("SELECT id FROM p#TEMP WHERE name LIKE '%a%' AND cat LIKE 'fruit' ORDER BY id"));

        // a rewrite only applies to the argument count it knows
        fails("SELECT IFNULL(price) FROM p#TEMP", "The function 'IFNULL' is not supported.");
    }

    @Test
    public void outerJoinsRowNumbersArgumentCountsAndDateComparisons() throws Exception {
        // RIGHT keeps each right row without a match, FULL the rows of both sides
        assertEquals("10|null;11|pear;12|null", rows("SELECT o.oid, p.name FROM p#TEMP p RIGHT JOIN o#TEMP o ON o.pid = p.id AND p.price > 3 ORDER BY o.oid"));
        // Order 11 has qty 1, so it fails o.qty > 1 and is kept with a null p.id that sorts first;
        // products 2 to 4 are kept with a null oid.
        assertEquals("null|11;1|10;1|12;2|null;3|null;4|null",
            rows("SELECT p.id, o.oid FROM p#TEMP p FULL JOIN o#TEMP o ON o.pid = p.id AND o.qty > 1 ORDER BY p.id, o.oid"));
        // WHERE numbers the rows it reads
        assertEquals("3;4", rows("SELECT id FROM p#TEMP WHERE _ROW_NUMBER_() > 2 ORDER BY id"));
        // An empty argument list counts as 0 arguments and is refused like any other wrong count.
        fails("SELECT SUM() FROM p#TEMP", "Wrong number of arguments for the function 'SUM': 0.");
        fails("SELECT cat, COUNT(id, name) FROM p#TEMP GROUP BY cat", "Wrong number of arguments for the function 'COUNT': 2.");
        // a text that is no number counts as 0 in MEDIAN as in SUM
        assertEquals("0.0|0", rows("SELECT MEDIAN(name), SUM(name) FROM p#TEMP"));
        // a text that is no date is not equal to a date, on either side
        assertEquals("", rows("SELECT id FROM p#TEMP WHERE name = DATEADD('day', 1, '2024-01-31') OR DATEADD('day', 1, '2024-01-31') = name"));
    }

    @Test
    public void caseIsTypedByItsThenAndElseValues() throws Exception {
        // not by the operand or a condition; IIF and NULLIF are CASE too
        String sql = "SELECT CASE cat WHEN 'fruit' THEN 4 ELSE 5 END, CASE WHEN price > 3 THEN 'hi' END, "
            + "CASE WHEN price > 3 THEN NULL ELSE 2 END, IIF(price > 3, 'dear', 'cheap'), NULLIF(name, 'x') FROM p#TEMP WHERE id = 2";
        assertEquals("4|hi|null|dear|pear", rows(sql));
        // The types come from a second execution of the same text, checked against its metadata.
        ResultSetMetaData m = s.executeQuery(sql).getMetaData();
        // A NULL THEN with an integer ELSE still types the column INTEGER.
        int[] types = { Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
        for (int i = 1; i <= types.length; i++)
            assertEquals(m.getColumnLabel(i), types[i - 1], m.getColumnType(i));
    }

    @Test
    public void parenthesizedSetKeepsItsOwnLimit() throws Exception {
        // no LIMIT after the parentheses leaves the set's own LIMIT as it is
        assertEquals("apple", rows("(SELECT name FROM p#TEMP WHERE id = 1 UNION ALL SELECT name FROM p#TEMP WHERE id = 2 LIMIT 1)"));
        // UNICODE of an empty text is NULL
        assertEquals("null", rows("SELECT UNICODE('') FROM p#TEMP WHERE id = 1"));
    }
}
