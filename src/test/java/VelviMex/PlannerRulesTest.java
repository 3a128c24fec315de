package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** Rules of the rule registry (name resolution, MIN/MAX pushdown, the rows asked of the source), through a driver Statement. */
public class PlannerRulesTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Statement open(String more) throws SQLException {
        Statement s = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok" + more).createStatement();
        // Each open makes a new connection and inserts these three rows into p#TEMP.
        for (String r : new String[] { "(1, 'apple', 'fruit')", "(2, 'pear', 'fruit')", "(3, 'leek', 'veg')" })
            s.executeUpdate("INSERT INTO p#TEMP (Id, Name, Cat) VALUES " + r);
        return s;
    }

    /** The column labels, then each row, as "a|b;v1|v2;...". */
    private static String rows(Statement s, String sql) throws SQLException {
        ResultSet r = s.executeQuery(sql);
        int n = r.getMetaData().getColumnCount();
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= n; i++)
            b.append(i > 1 ? "|" : "").append(r.getMetaData().getColumnLabel(i));
        while (r.next())
            for (int i = 1; i <= n; i++)
                b.append(i > 1 ? "|" : ";").append(r.getString(i));
        return b.toString();
    }

    @Test
    public void columnNamesResolveToTheTablesNames() throws Exception {
        Statement s = open("");
        // An unaliased column takes the table's spelling "Name"; an aliased one keeps its alias.
        assertEquals("Name|n;apple|apple;leek|leek;pear|pear", rows(s, "SELECT name, p.NAME AS n FROM p#TEMP p ORDER BY NAME"));
        // a nested SELECT's table resolves too; the outer query's columns are the nested query's, kept as written
        assertEquals("cat|Id;fruit|2", rows(s, "SELECT cat, x.Id FROM (SELECT cat, id FROM p#TEMP WHERE nAmE = 'pear') x"));
    }

    @Test
    public void minMaxBecomeASortedRowWhenTheApiTakesTheQueryWhole() throws Exception {
        File log = File.createTempFile("minmax", ".log");
        // The file is deleted so the log holds only what this statement writes.
        log.delete();
        Statement s = open(";Pagesize=50;Verbosity=2;Logfile=" + log);
        // MAX(Title) is asked for as the first Title sorted descending
        assertEquals("Title;Wool Sweater", rows(s, "SELECT MAX(Title) FROM Products"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("\"sortKey\":\"TITLE\"") && text.contains("\"reverse\":true"));
        // an aliased column is found as its column: its LIMIT, and the MIN it stands for, are sent
        assertEquals("m;2023-11-02 08:00:00.0", rows(s, "SELECT CreatedAt AS m FROM Products ORDER BY CreatedAt LIMIT 1"));
        assertEquals("m;2023-11-02 08:00:00.0", rows(s, "SELECT MIN(CreatedAt) AS m FROM Products"));
        // Only the log written after the MAX(Title) query is checked.
        text = new String(Files.readAllBytes(log.toPath()), "UTF-8").substring(text.length());
        log.delete();
        // Splitting gives one more part than there are matches: exactly two requests asked for a
        // single CREATED_AT row.
        assertEquals(text, 2, text.split("\"variables\":\\{\"sortKey\":\"CREATED_AT\",\"first\":1\\}").length - 1);
        // Pagesize=50 must not be used when the query is sent whole with its limit.
        assertTrue(text, !text.contains("\"first\":50"));
        assertEquals("Title;Canvas Tote", rows(s, "SELECT MIN(Title) FROM Products"));
        // an aliased call keeps its alias over the column it becomes
        assertEquals("first_title;Canvas Tote", rows(s, "SELECT MIN(Title) AS first_title FROM Products"));
        // not rewritten: a second aggregate, and a temporary table (the engine's own tables take no clause)
        assertEquals("MAX(Products.Title)|COUNT(*);Wool Sweater|4", rows(s, "SELECT MAX(Title), COUNT(*) FROM Products"));
        // With no row over 5, MAX gives null, and the label keeps the unrewritten form.
        assertEquals("MAX(p#TEMP.Id);null", rows(s, "SELECT MAX(Id) FROM p#TEMP WHERE Id > 5"));
    }

    @Test
    public void limitAwareInterceptorAsksTheSourceForOffsetPlusLimitRows() throws Exception {
        File log = File.createTempFile("limit", ".log");
        log.delete();
        Statement s = open(";Verbosity=2;Logfile=" + log);
        // a page holds one product: the source is asked for 2 rows, so 2 of the 4 pages are read
        assertEquals("Title;Cotton T-Shirt", rows(s, "SELECT Title FROM Products ORDER BY Title LIMIT 1 OFFSET 1"));
        // without OFFSET the source is asked for the LIMIT: 1 page
        assertEquals("Title;Wool Sweater", rows(s, "SELECT Title FROM Products ORDER BY Title DESC LIMIT 1"));
        // a WHERE the source does not take leaves the LIMIT to the engine: all 4 pages
        assertEquals("Title;Linen Shirt", rows(s, "SELECT Title FROM Products WHERE UPPER(Title) LIKE '%S%' ORDER BY Title LIMIT 1 OFFSET 2"));
        // so does DISTINCT (two products share the first vendor): all 4 pages
        assertEquals("Vendor;Bagworks", rows(s, "SELECT DISTINCT Vendor FROM Products ORDER BY Vendor LIMIT 1 OFFSET 1"));
        // A temporary table sends no request.
        assertEquals("Id;2", rows(s, "SELECT Id FROM p#TEMP ORDER BY Id LIMIT 1 OFFSET 1"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        // 2 + 1 + 4 + 4 = 11 requests; the p#TEMP query adds none.
        assertEquals(11, text.split("Sending request").length - 1);
    }
}
