package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

/** Value functions of the engine through a driver Statement, over #TEMP tables that INSERT fills. */
public class ValueFunctionsTest {
    private Statement s;

    @Before
    public void fill() throws Exception {
        // Every query here reads only #TEMP tables filled by INSERT.
        s = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x").createStatement();
        // The prices mix numeric text, a number and text that is no number.
        s.executeUpdate("INSERT INTO j#TEMP (id, doc) VALUES (1, '{\"name\":\"a\",\"lines\":[{\"q\":2},{\"q\":5}],\"prices\":[\"1.50\",2,\"x\"]}')");
        s.executeUpdate("INSERT INTO j#TEMP (id, doc) VALUES (2, '{\"name\":\"b\",\"lines\":[],\"prices\":[4]}')");
        s.executeUpdate("INSERT INTO j#TEMP (id, doc) VALUES (3, NULL)");
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private String rows(String sql) throws SQLException {
        ResultSet r = s.executeQuery(sql);
        int n = r.getMetaData().getColumnCount();
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            // getString gives null for SQL NULL, which append writes as "null"; the expected
            // strings rely on that. "|" separates columns, ";" starts each row after the first.
            for (int i = 1; i <= n; i++)
                b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
        }
        return b.toString();
    }

    /**
     * Row 1: prices sum to 1.50 + 2 = 3.50, so "x" is left out; min is 1.50 and max is 2. lines[2]
     * is the second entry (q = 5), so indexes count from 1. Row 2: empty lines give count 0 and a
     * null entry, and the single price 4 is sum, min and max. Row 3: the NULL document gives null
     * everywhere.
     */
    @Test
    public void jsonFunctionsReadThePathOfEachRowsDocument() throws Exception {
        // several functions on one column share the row's parse; each new row is parsed again
        assertEquals("1|a|2|5|3.50|1.50|2|null;2|b|0|null|4|4|4|null;3|null|null|null|null|null|null|null",
            rows("SELECT id, JSON_EXTRACT(doc, '/json/name'), JSON_COUNT(doc, '/json/lines'), JSON_EXTRACT(doc, '/json/lines[2]/q'), "
                + "JSON_SUM(doc, '/json/prices'), JSON_MIN(doc, '/json/prices'), JSON_MAX(doc, '/json/prices'), "
                + "JSON_EXTRACT(doc, '/json/none') FROM j#TEMP ORDER BY id"));
        // WHERE goes over the rows again: the rows it reads are not taken for those of the select list
        assertEquals("2|{\"q\":2}", rows("SELECT JSON_COUNT(doc, '/json/lines'), JSON_EXTRACT(doc, '/json/lines[1]') FROM j#TEMP "
            + "WHERE JSON_EXTRACT(doc, '/json/name') = 'a'"));
        // a join filters the pairs of each left row on a cursor of its own: each left row is parsed anew
        s.executeUpdate("INSERT INTO k#TEMP (n) VALUES ('b')");
        // Only the row named "b" pairs with k's single row.
        assertEquals("2", rows("SELECT a.id FROM j#TEMP a INNER JOIN k#TEMP b ON JSON_EXTRACT(a.doc, '/json/name') = b.n"));
        // JSON text that is no column is parsed as it comes
        assertEquals("3|b", rows("SELECT JSON_COUNT('[1,2,3]', '/json'), JSON_EXTRACT('{\"k\":\"b\"}', '/json/k') FROM j#TEMP WHERE id = 1"));
        try {
            s.executeQuery("SELECT JSON_COUNT(doc) FROM j#TEMP");
            fail();
        } catch (SQLException e) {
            assertEquals("Wrong number of arguments for the function 'JSON_COUNT': 1.", e.getMessage());
        }
    }

    @Test
    public void templateFunctionsFormatEachRowsValues() throws Exception {
        s.executeUpdate("INSERT INTO t#TEMP (id, name, url) VALUES (1, 'Shoe', 'http://x/?q=a b&r=1')");
        s.executeUpdate("INSERT INTO t#TEMP (id, name, url) VALUES (2, 'HAT', 'y?z')");
        // Worked values: the space is encoded as %20 while ?, = and & stay; HrefFunction inserts
        // the URL as it is; EXPR gives 1 + 4 = 5 and 2 + 4 = 6; the CASE gives NULL for id 2,
        // which comes out as empty text.
        assertEquals("SHOE|false|http://x/?q=a%20b&r=1|<a href=\"http://x/?q=a b&r=1\">Shoe</a>|5|Shoe;"
            + "HAT|true|y?z|<a href=\"y?z\">HAT</a>|6|",
            rows("SELECT StringArgFunction(name), UpperCaseFunction(name), QueryStringEncoder(url, 'false'), HrefFunction(name, url), "
                + "EXPR('@1 + 4', id), NullSafeStringFunction(CASE WHEN id = 1 THEN name END) FROM t#TEMP ORDER BY id"));
        // NULL is the empty text
        assertEquals("|<a href=\"\"></a>", rows("SELECT QueryStringEncoder(NULL, 'false'), HrefFunction(NULL, NULL) FROM t#TEMP WHERE id = 1"));
        // each function checks its own arguments, and its error names it
        try {
            s.executeQuery("SELECT StringArgFunction(name, id) FROM t#TEMP");
            fail();
        } catch (SQLException e) {
            assertEquals("You must set one parameter.", e.getMessage());
        }
        try {
            // The error comes from the expression's own parser, not from the SQL one.
            s.executeQuery("SELECT EXPR('@1 +', id) FROM t#TEMP");
            fail();
        } catch (SQLException e) {
            assertEquals("The expression ends too early.", e.getMessage());
        }
    }

    @Test
    public void pivotTurnsTheValuesOfAColumnIntoColumns() throws Exception {
        String[] sales = { "'N', 'hat', 2", "'N', 'shoe', 5", "'N', 'hat', 3", "'S', 'shoe', 1" };
        for (String row : sales)
            s.executeUpdate("INSERT INTO p#TEMP (region, product, amount) VALUES (" + row + ")");
        // N: hat 2 + 3 = 5, shoe 5. S has no hat row, so SUM gives null. IN values may be bare or
        // quoted.
        assertEquals("N|5|5;S|null|1", rows("SELECT * FROM p#TEMP PIVOT (SUM(amount) FOR product IN (hat, 'shoe')) AS t ORDER BY region"));
        // a COUNT gives 0 where no row is; the pivot's columns are named by its values
        assertEquals("S|0|1", rows("SELECT t.region, t.hat, shoe FROM p#TEMP PIVOT (COUNT(amount) FOR product IN (hat, shoe)) t WHERE region = 'S'"));
        try {
            // Position 29 counts from 1: "amount" starts after the 28 characters of "SELECT * FROM
            // p#TEMP PIVOT (".
            s.executeQuery("SELECT * FROM p#TEMP PIVOT (amount FOR product IN (hat))");
            fail();
        } catch (SQLException e) {
            assertEquals("Syntax error: Expected an aggregate, found 'amount' at position 29.", e.getMessage());
        }
    }
}
