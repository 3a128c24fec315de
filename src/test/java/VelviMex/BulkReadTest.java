package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/**
 * SELECT with UseBulkAPI=true through the driver and its read operation (BulkQueryHandler) against
 * the Admin API stand-in: the bulk query is run, polled and its JSONL result read into the rows the paged read
 * gives.
 */
public class BulkReadTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is not used in any URL: they all take the real port from server.port(). The token
        // must match AccessToken=tok in the URLs.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test of the class, so all tests share one server and its data.
        server.stop();
    }

    /**
     * Builds the context BulkQueryHandler runs in, without the driver. A test can then run the
     * handler again on the same context and look at its PageProvider.
     */
    private static OperationContext context(String table, String[] columns, String properties) throws Exception {
        // Same base properties as select(), so a handler read and a driver read see the same
        // settings. The extra properties come last.
        ConnectionSettings settings = new ConnectionSettings("test", "ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok;PageSize=50,50;" + properties);
        SelectNode select = new SelectNode(null);
        ClauseList<Expression2> items = new ClauseList<Expression2>();
        for (String column : columns)
            items.add(new ColumnRef(column));
        select.setColumns(items);
        select.setSource(QuerySpec.of(table).build());
        OperationContext context = new ExecutionContextFactory().create();
        context.set("connection", settings);
        context.set("query", new Query(select));
        // One PageProvider stays in the context, so a second readPage continues from the next-page
        // token the first one left.
        context.set("pageprovider", new PageProvider());
        return context;
    }

    /** The rows of the next page request, each as "v1|v2|...", sorted. */
    private static List<String> readPage(OperationContext context, String[] columns) throws Exception {
        // Each call runs the handler once, which is one page request.
        context.runHandler(new BulkQueryHandler(), context.getInputs());
        List<String> rows = new ArrayList<String>();
        for (ValueMap row : context.getResults()) {
            StringBuilder text = new StringBuilder();
            for (String column : columns)
                text.append(row.get(column)).append('|');
            rows.add(text.toString());
        }
        // Cleared so that the next page request on this context returns only its own rows.
        context.getResults().clear();
        // Sorted so that comparisons never depend on the order in which bulk and paged reads
        // return rows.
        Collections.sort(rows);
        return rows;
    }

    private static List<String> read(String table, String[] columns, String properties) throws Exception {
        // Reads only the first page, on a fresh context.
        return readPage(context(table, columns, properties), columns);
    }

    /** The rows of a SELECT through the driver, each as "v1|v2|...", sorted. */
    private static List<String> select(String sql, String properties) throws Exception {
        String url = "jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok;PageSize=50,50;" + properties;
        List<String> rows = new ArrayList<String>();
        // Closing the connection and result set after each query leaves no state between tests.
        try (java.sql.Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder text = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    text.append(rs.getString(i)).append('|');
                rows.add(text.toString());
            }
        }
        // Sorted so that bulk and paged results compare regardless of row order.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void bulkReadGivesTheRowsOfThePagedRead() throws Exception {
        // The short polling interval keeps the test quick.
        List<String> bulk = select("SELECT Id, Title, Vendor FROM Products", "UseBulkAPI=true;BulkPollingInterval=5");
        // The server holds four products; checking the count stops an empty bulk read from
        // equalling an empty paged read.
        assertEquals(4, bulk.size());
        // Empty properties give the ordinary paged read.
        assertEquals(select("SELECT Id, Title, Vendor FROM Products", ""), bulk);
    }

    @Test
    public void childLinesTakeTheValuesOfTheirParentLine() throws Exception {
        // OrderId is not on a line item's own JSONL line; it comes from the line of its parent
        // order.
        List<String> bulk = select("SELECT Id, OrderId, Sku, Quantity FROM OrderLineItems", "UseBulkAPI=true;BulkPollingInterval=5");
        assertEquals("[gid://shopify/LineItem/6001|gid://shopify/Order/5001|TS-S|2|, gid://shopify/LineItem/6002|gid://shopify/Order/5001|TS-L|1|, "
                + "gid://shopify/LineItem/6003|gid://shopify/Order/5002|SW-1|1|, gid://shopify/LineItem/6004|gid://shopify/Order/5003|LS-1|1|]", bulk.toString());
    }

    /**
     * A filter on the parent's id (an ids argument of the nodes path) is no argument of the bulk
     * query's connection: the lines of all parents are read and the engine keeps the parent's.
     */
    @Test
    public void parentIdFilterIsEvaluatedOnTheBulkRows() throws Exception {
        // Only one line item belongs to order 5003, so the filter must drop the other three bulk
        // rows.
        assertEquals("[gid://shopify/LineItem/6004|gid://shopify/Order/5003|]",
            select("SELECT Id, OrderId FROM OrderLineItems WHERE OrderId = 'gid://shopify/Order/5003'", "UseBulkAPI=true;BulkPollingInterval=5").toString());
        // The order of the IN list does not matter: the rows are sorted, giving 5001's two lines
        // and then 5003's.
        assertEquals("[gid://shopify/LineItem/6001|gid://shopify/Order/5001|, gid://shopify/LineItem/6002|gid://shopify/Order/5001|, gid://shopify/LineItem/6004|gid://shopify/Order/5003|]",
            select("SELECT Id, OrderId FROM OrderLineItems WHERE OrderId IN ('gid://shopify/Order/5003','gid://shopify/Order/5001')", "UseBulkAPI=true;BulkPollingInterval=5").toString());
    }

    /**
     * Metafields of owners given by id are read through nodes(ids:): the ids are written as
     * strings, the rows go through the read's row chain (OwnerResource as the SQL names it) and
     * take the owner's id from the owner's line.
     */
    @Test
    public void metafieldsOfOwnersByIdGiveThePagedRows() throws Exception {
        // Only product 1001 has a metafield, so the second id in the list adds no row.
        assertEquals("[gid://shopify/Metafield/7001|gid://shopify/Product/1001|product|]",
            select("SELECT Id, OwnerId, OwnerResource FROM Metafields WHERE OwnerResource = 'product' AND OwnerId IN ('gid://shopify/Product/1001','gid://shopify/Product/1002')", "UseBulkAPI=true;BulkPollingInterval=5").toString());
    }

    /**
     * Tables read through the lines of a parent: the line item's tax lines take the line item's
     * id (not the order's); the shop's tokens (the query selects the shop's id, and its line is no
     * row). Tables no bulk query reads (the storefront's countries; the line items of an order's
     * fulfillments, a connection in a list) are not offered under the Bulk API.
     */
    @Test
    public void bulkReadsOfNestedTablesGiveThePagedRowsOthersAreNotOffered() throws Exception {
        for (String table : new String[] {"OrderLineItemTaxLines", "StorefrontAccessTokens"})
            assertEquals(table, select("SELECT * FROM " + table, ""), select("SELECT * FROM " + table, "UseBulkAPI=true;BulkPollingInterval=5"));
        for (String table : new String[] {"LocalizationCountries", "FulfillmentLineItems"}) {
            try {
                // Under the Bulk API these tables are unknown, so the query fails as if the table
                // were missing.
                select("SELECT * FROM " + table, "UseBulkAPI=true;BulkPollingInterval=5");
                fail(table);
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The table " + table + " does not exist."));
            }
        }
    }

    @Test
    public void rowsBeyondTheBulkPageSizeComeOnTheNextPageRequest() throws Exception {
        String[] columns = {"Id"};
        // With four products and BulkPageSize=3, the first request gives three rows and the second
        // gives one.
        OperationContext context = context("Products", columns, "UseBulkAPI=true;BulkPollingInterval=5;BulkPageSize=3");
        List<String> rows = readPage(context, columns);
        assertEquals(3, rows.size());
        // A token is left because one row is still waiting.
        assertNotNull(((PageProvider) context.get("pageprovider")).getNextPageToken());
        // the next request continues from the rows kept in the query's cache, without a new bulk operation
        rows.addAll(readPage(context, columns));
        Collections.sort(rows);
        // Both pages together must equal the first page of a paged read (PageSize 50 holds all
        // four).
        assertEquals(read("Products", columns, ""), rows);
    }

    /**
     * The operation runs for a while: it is polled every BulkPollingInterval until it completes;
     * with BulkTimeout 0 the first poll that finds it running ends the read with the timeout error.
     */
    @Test
    public void runningOperationIsPolledUntilDoneOrBulkTimeout() throws Exception {
        // From here on the server reports each new bulk operation as running for this long.
        server.bulkRunTime(300);
        try {
            // A polling interval of 20 is shorter than the run time, so the read has to poll
            // several times before the operation completes.
            assertEquals(select("SELECT Id, Title FROM Products", ""), select("SELECT Id, Title FROM Products", "UseBulkAPI=true;BulkPollingInterval=20"));
            try {
                select("SELECT Id FROM Products", "UseBulkAPI=true;BulkPollingInterval=20;BulkTimeout=0");
                fail();
            } catch (SQLException e) {
                // (?s) lets .* cross line breaks in the message; the operation id differs on each
                // run.
                assertTrue(e.getMessage(), e.getMessage().matches("(?s).*The Shopify Bulk Operation gid://shopify/BulkOperation/\\d+ did not complete within the BulkTimeout of 0 minutes.*"));
            }
        } finally {
            server.bulkRunTime(0);
            // Gives the operation started by the timed-out read time to finish, so the next test's
            // start is not answered "already in progress".
            Thread.sleep(300);
        }
    }

    /**
     * While another bulk query of the app runs, the start is answered "already in progress": it is
     * tried again every BulkPollingInterval until the other completes; with BulkTimeout 0 the
     * answer is the error at once.
     */
    @Test
    public void operationAlreadyInProgressIsRetriedUntilBulkTimeout() throws Exception {
        OperationContext context = new ExecutionContextFactory().create();
        // A bare context: it is only used to send a request of its own.
        context.set("connection", new ConnectionSettings("test", "ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok"));
        // A bulk query started outside the driver. Its inner GraphQL quotes are escaped twice,
        // once for Java and once for JSON.
        String other = "{\"query\":\"mutation { bulkOperationRunQuery(query: \\\"{ products { edges { node { id } } } }\\\") { bulkOperation { id } } }\"}";
        // Read before the server is slowed, as the value to compare with.
        List<String> expected = select("SELECT Id FROM Products", "");
        // The other operation will run for 2000 before it completes.
        server.bulkRunTime(2000);
        try {
            long start = System.currentTimeMillis();
            BulkApiUtils.createRequest(context).send(other);
            try {
                select("SELECT Id FROM Products", "UseBulkAPI=true;BulkPollingInterval=20;BulkTimeout=0");
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Error creating Shopify Bulk Operation: A bulk query operation for this app and shop is already in progress: gid://shopify/BulkOperation/"));
            }
            // the read's own operation completes at once, after the other one
            server.bulkRunTime(0);
            assertEquals(expected, select("SELECT Id FROM Products", "UseBulkAPI=true;BulkPollingInterval=20"));
            // The retried start had to wait for the other operation, so at least its 2000 run time
            // has passed since it was sent.
            assertTrue(System.currentTimeMillis() - start >= 2000);
        } finally {
            // Restored even on failure, so later tests get operations that complete at once.
            server.bulkRunTime(0);
        }
    }
}
