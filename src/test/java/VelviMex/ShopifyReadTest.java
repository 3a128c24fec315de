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
import java.sql.Timestamp;
import java.time.Instant;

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
    public void orNotAndInGoToTheSearchAndTheEngineFinishesTheRest() throws Exception {
        File log = File.createTempFile("read", ".log");
        log.delete();
        String url = url("tok") + ";Verbosity=2;Logfile=" + log;
        assertEquals("Cotton T-Shirt;Wool Sweater;Canvas Tote", rows(url, "SELECT Title FROM Products WHERE Vendor = 'Acme' OR ProductType = 'Bags'"));
        assertEquals("Canvas Tote;Linen Shirt", rows(url, "SELECT Title FROM Products WHERE NOT (Vendor = 'Acme')"));
        // LIKE has no search field: the engine keeps the rows it matches
        assertEquals("Linen Shirt", rows(url, "SELECT Title FROM Products WHERE Id IN ('gid://shopify/Product/1001', 'gid://shopify/Product/1004') AND Title LIKE 'Linen%'"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        assertTrue(text, text.contains("\"query\":\"(vendor:'Acme' OR product_type:'Bags')\"") && text.contains("\"query\":\"-vendor:'Acme'\"")
            && text.contains("(id:'1001' OR id:'1004')"));
    }

    @Test
    public void negatedAndReversedComparisonsKeepTheirMeaning() throws Exception {
        File log = File.createTempFile("read", ".log");
        log.delete();
        String url = url("tok") + ";Verbosity=2;Logfile=" + log;
        assertEquals("Canvas Tote;Linen Shirt;Wool Sweater", rows(url, "SELECT Title FROM Products WHERE NOT (Vendor = 'Acme' AND ProductType = 'Shirts') ORDER BY Title"));
        assertEquals("Cotton T-Shirt;Wool Sweater", rows(url, "SELECT Title FROM Products WHERE NOT (Vendor <> 'Acme') ORDER BY Title"));
        // a constant on the left is compared by the engine
        assertEquals("Canvas Tote;Wool Sweater", rows(url, "SELECT Title FROM Products WHERE '2024-02-01' < CreatedAt ORDER BY Title"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        assertTrue(text, text.contains("\"query\":\"(-vendor:'Acme' OR -product_type:'Shirts')\"") && text.contains("\"query\":\"vendor:'Acme'\""));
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
    public void throttledRequestIsSentAgainAfterTheWaitItsCostFiguresGive() throws Exception {
        // a page of two products costs 10 points; a bucket of 12 refilled 4 a second holds 2 after
        // the first statement: the second is answered "Throttled" and sent again once after
        // ceil((10 - 2) / 4) = 2 seconds (after 1 second it would be throttled again)
        server.throttle(12, 4);
        try {
            String sql = "SELECT Title FROM Products WHERE Vendor = 'Acme'";
            String text = logOf(";Pagesize=2", sql, sql);
            assertEquals(text, 3, text.split("Sending request", -1).length - 1);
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
    public void everyListedTableIsReadAndChildrenOfChildrenGoThroughEachParent() throws Exception {
        // each table the catalogue lists (Jobs and Metafields take their key, as their own tests show)
        try (Connection c = DriverManager.getConnection(url("tok")); Statement s = c.createStatement()) {
            for (ResultSet t = c.getMetaData().getTables(null, null, "%", null); t.next(); )
                if (!t.getString("TABLE_NAME").matches("Jobs|Metafields"))
                    s.executeQuery("SELECT * FROM [" + t.getString("TABLE_NAME") + "] LIMIT 1").close();
        }
        // the orders, their fulfillments, the fulfillments' line items, then the tax lines of the order line items they hold
        assertEquals("gid://shopify/LineItem/6001|VAT|4.00", rows(url("tok"), "SELECT ResourceId, Title, Price FROM FulfillmentLineItemTaxLines"));
        assertEquals("#D1|VAT|31.60", rows(url("tok"), "SELECT d.Name, t.Title, t.Price FROM DraftOrders d JOIN DraftOrderTaxLines t ON t.ResourceId = d.Id"));
    }

    @Test
    public void bulkReadGivesNoRowForAParentWhoseListIsEmpty() throws Exception {
        // each order's line holds its fulfillments; order #1002 has none
        assertEquals("#1001-F1|gid://shopify/Order/5001;#1003-F1|gid://shopify/Order/5003", rows(url("tok") + ";UseBulkAPI=true", "SELECT Name, OrderId FROM Fulfillments"));
    }

    @Test
    public void metafieldsAreReadThroughTheOwnersTheirResourceNames() throws Exception {
        // the planner reads the customers and the products, then nodes(ids:) on them; ownerType CUSTOMER is shown as customer
        assertEquals("birthday|customer;material|product", rows(url("tok"), "SELECT Key, OwnerResource FROM Metafields WHERE OwnerResource IN ('customer', 'product')"));
        fails(url("tok"), "SELECT Key FROM Metafields", "Column OwnerResource is required");
    }

    @Test
    public void childTableRowsComeWithTheirParentsAcrossPages() throws Exception {
        // one order a page, its line items nested: the next order's page starts after the last order's cursor
        assertEquals("TS-S|gid://shopify/Order/5001;TS-L|gid://shopify/Order/5001;SW-1|gid://shopify/Order/5002;LS-1|gid://shopify/Order/5003",
            rows(url("tok"), "SELECT Sku, OrderId FROM OrderLineItems"));
    }

    @Test
    public void listsThatPageUnderSeveralParentsAreReadOneParentAtATime() throws Exception {
        // one row a page: each parent's list is followed to its end, in the order of the IN list, each row once
        String url = url("tok") + ";Pagesize=1";
        assertEquals("LS-1;TS-S;TS-L", rows(url, "SELECT Sku FROM OrderLineItems WHERE OrderId IN ('gid://shopify/Order/5003', 'gid://shopify/Order/5001')"));
        // through the parents the planner reads first
        assertEquals("#D1|SW-1;#D1|TOTE-1;#D2|SW-1", rows(url, "SELECT d.Name, l.Sku FROM DraftOrders d JOIN DraftOrderLineItems l ON l.DraftOrderId = d.Id"));
        // an owner without metafields gives no row
        assertEquals("material|gid://shopify/Product/1001", rows(url, "SELECT Key, OwnerId FROM Metafields WHERE OwnerId IN ('gid://shopify/Product/1002', 'gid://shopify/Product/1001')"));
    }

    @Test
    public void orderByPositionOrAliasRowNumbersAndTimestamps() throws Exception {
        // an ordinal or an alias of a column sorts on the server by that column; an expression is sorted by the engine
        assertEquals("Canvas Tote;Cotton T-Shirt;Linen Shirt;Wool Sweater", rows(url("tok"), "SELECT Title FROM Products ORDER BY 1"));
        assertTrue(logOf("", "SELECT Title AS t FROM Products ORDER BY t DESC").contains("\"sortKey\":\"TITLE\",\"reverse\":true"));
        assertEquals("30.00;39.98;43.98;91.00;158.00", rows(url("tok"), "SELECT Price * 2 AS x FROM ProductVariants ORDER BY x"));
        // the engine numbers the rows the read gives
        assertEquals("Canvas Tote;Linen Shirt", rows(url("tok"), "SELECT Title FROM Products WHERE _ROW_NUMBER_() > 2"));
        try (Connection c = DriverManager.getConnection(url("tok")); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT CreatedAt FROM Orders WHERE Name = '#1001'")) {
            r.next();
            assertEquals(Timestamp.from(Instant.parse("2024-02-01T10:00:00Z")), r.getTimestamp(1));
            assertEquals(r.getTimestamp(1), r.getObject(1));
        }
    }

    @Test
    public void notOnABooleanColumnTimestampsAgainstDateTextAndValuesOfTheClassTheirMetadataNames() throws Exception {
        // NOT on a boolean column is left to the engine (it was a ClassCastException in the search builder)
        assertEquals("TOTE-1", rows(url("tok"), "SELECT Sku FROM ProductVariants WHERE NOT Taxable"));
        // a timestamp column is compared with a date text as a date-time, and LIKE matches its text
        assertEquals("#1001;#1002", rows(url("tok"), "SELECT Name FROM Orders WHERE CreatedAt <= '2024-04-10 12:30:00'"));
        assertEquals("#1001;#1003", rows(url("tok"), "SELECT Name FROM Orders WHERE CreatedAt IN ('2024-02-01 10:00:00', '2024-06-12 08:00:00')"));
        assertEquals("#1001", rows(url("tok"), "SELECT Name FROM Orders WHERE CreatedAt LIKE '2024-02%'"));
        fails(url("tok"), "SELECT Name FROM Orders WHERE CreatedAt > 'abc'", "Can't convert the value 'abc' to a date or time.");
        // getObject gives the class the metadata names (INTEGER, DOUBLE, and BOOLEAN for a condition, under its alias)
        try (Connection c = DriverManager.getConnection(url("tok")); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT l.Quantity, t.Rate, l.Quantity > 1 AS many FROM OrderLineItems l JOIN OrderLineItemTaxLines t ON t.ResourceId = l.Id")) {
            r.next();
            assertEquals("many", r.getMetaData().getColumnLabel(3));
            for (int i = 1; i <= 3; i++)
                assertEquals(r.getMetaData().getColumnClassName(i), r.getObject(i).getClass().getName());
        }
    }

    @Test
    public void errorsComeAsTheDriversSQLExceptionWithTheServersMessage() throws Exception {
        // a 401, a GraphQL error in the answer, and a column the table schema does not have
        fails(url("wrong"), "SELECT Id FROM Products", "Invalid API key or access token");
        fails(url("tok") + ";Pagesize=300", "SELECT Title FROM Products", "[MAX_COST_EXCEEDED] Query cost is 1202, which exceeds the single query max cost limit (1000).");
        fails(url("tok"), "SELECT Nope FROM Products", "Unknown column 'Nope'.");
    }

    @Test
    public void everyNestedPageOfAResponseGetsItsPaginationDepth() throws Exception {
        // the variants page of the second product is entered again once the first one has ended
        JsonPaginationReader reader = new JsonPaginationReader(new OperationContext(), new java.util.ArrayList<String>(java.util.Arrays.asList("products", "products/edges/node/variants")), "/json/data/products/edges/node/variants/edges/node");
        reader.addPaths(new java.util.ArrayList<String>(java.util.Arrays.asList("/json/data/products/edges/node", "/json/data/products/edges/node/variants/edges/node")));
        final StringBuilder depths = new StringBuilder();
        reader.setRowHandler(new RecordHandler() {
            public void handleHeader(QueryContext2 info) {}
            public void handleRecord(OperationContext info) throws ProtocolException { depths.append(info.getOutputMap().get("Pagination_Depth")).append(';'); }
        });
        reader.read("{\"data\":{\"products\":{\"edges\":[{\"node\":{\"variants\":{\"edges\":[{\"node\":{\"id\":\"v1\"}}]}}},{\"node\":{\"variants\":{\"edges\":[{\"node\":{\"id\":\"v2\"}}]}}}]}}}");
        assertEquals("2;2;", depths.toString());
    }

    private static void fails(String url, String sql, String message) {
        try {
            rows(url, sql);
            fail(sql + " ran");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
