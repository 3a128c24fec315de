package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** SELECT over shop tables through the driver, against the Admin API stand-in. */
public class ShopifyReadTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String url(String token) {
        return "jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=" + token;
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private static String rows(String url, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            int n = r.getMetaData().getColumnCount();
            StringBuilder b = new StringBuilder();
            while (r.next())
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
            return b.toString();
        }
    }

    @Test
    public void selectReadsEveryPage() throws Exception {
        // 4 products in the seed, 2 a page: the second page is asked for with the first page's cursor
        assertEquals("Cotton T-Shirt;Wool Sweater;Canvas Tote;Linen Shirt", rows(url("tok") + ";Pagesize=2", "SELECT Title FROM Products"));
    }

    @Test
    public void whereAndOrderByGoToTheServerAndTheLogShowsTheRequests() throws Exception {
        File log = File.createTempFile("read", ".log");
        log.delete();
        assertEquals("Wool Sweater|Acme;Cotton T-Shirt|Acme", rows(url("tok") + ";Schema=GRAPHQL-2025-10;Verbosity=2;Logfile=" + log,
            "SELECT Title, Vendor FROM Products WHERE Vendor = 'Acme' ORDER BY Title DESC"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        assertTrue(text, text.contains("/admin/api/2025-10/graphql.json"));
        assertTrue(text, text.contains("\"query\":\"vendor:'Acme'\"") && text.contains("\"sortKey\":\"TITLE\"") && text.contains("\"reverse\":true"));
        assertTrue(text, text.contains("Response status 200"));
    }

    @Test
    public void lookupByIdSendsTheNumericIdInTheSearch() throws Exception {
        File log = File.createTempFile("read", ".log");
        log.delete();
        assertEquals("Canvas Tote", rows(url("tok") + ";Verbosity=2;Logfile=" + log, "SELECT Title FROM Products WHERE Id = 'gid://shopify/Product/1003'"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        assertTrue(text, text.contains("\"query\":\"id:'1003'\""));
    }

    /** The log of the statements run on one connection. */
    private static String logOf(String props, String... sql) throws Exception {
        File log = File.createTempFile("read", ".log");
        log.delete();
        try (Connection c = DriverManager.getConnection(url("tok") + ";Verbosity=2;Logfile=" + log + props); Statement s = c.createStatement()) {
            for (String q : sql)
                s.executeQuery(q).close();
        }
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        return text;
    }

    @Test
    public void throttledRequestsAreSentAgain() throws Exception {
        // a bucket of 12 points refilled 4 a second answers "Throttled" to every other page
        server.throttle(12, 4);
        try {
            assertEquals("Cotton T-Shirt;Wool Sweater;Canvas Tote;Linen Shirt", rows(url("tok") + ";Pagesize=2", "SELECT Title FROM Products"));
        } finally {
            server.throttle(2000, 100);
        }
    }

    @Test
    public void internalServerErrorHalvesThePageSizeAndRetries() throws Exception {
        server.serverErrors(1);
        String text = logOf("", "SELECT Sku FROM OrderLineItems");
        assertTrue(text, text.contains("\"first_2\":2") && text.contains("\"first_2\":1"));
    }

    @Test
    public void childRowsAreReadThroughTheirParentIds() throws Exception {
        // nodes(ids:) on the parents: a line item without tax lines gives no row
        assertEquals("VAT|0.1|gid://shopify/LineItem/6001", rows(url("tok"),
            "SELECT Title, Rate, ResourceId FROM OrderLineItemTaxLines WHERE ResourceId IN ('gid://shopify/LineItem/6001', 'gid://shopify/LineItem/6002')"));
        // one line item a page under the order looked up by id
        assertEquals("TS-S;TS-L", rows(url("tok"), "SELECT Sku FROM OrderLineItems WHERE OrderId = 'gid://shopify/Order/5001'"));
    }

    @Test
    public void joinOfParentAndChildReadsTheChildThroughAllItsParents() throws Exception {
        // no key filter on the tax lines: the planner's rule reads every line item, then nodes(ids:) on their ids
        assertEquals("TS-S|VAT|0.1", rows(url("tok"), "SELECT l.Sku, t.Title, t.Rate FROM OrderLineItems l JOIN OrderLineItemTaxLines t ON t.ResourceId = l.Id"));
    }

    @Test
    public void childTableRowsComeWithTheirParentsAcrossPages() throws Exception {
        // one order a page, its line items nested: the next order's page starts after the last order's cursor
        assertEquals("TS-S|gid://shopify/Order/5001;TS-L|gid://shopify/Order/5001;SW-1|gid://shopify/Order/5002;LS-1|gid://shopify/Order/5003",
            rows(url("tok"), "SELECT Sku, OrderId FROM OrderLineItems"));
    }

    @Test
    public void wrongTokenGivesTheServersMessage() throws Exception {
        try {
            rows(url("wrong"), "SELECT Id FROM Products");
            fail("a wrong token was accepted");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid API key or access token"));
        }
    }
}
