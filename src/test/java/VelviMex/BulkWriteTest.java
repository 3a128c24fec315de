package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/**
 * Batched changes with UseBulkAPI=true through the driver against the Admin API stand-in: the
 * strategy BulkDmlStrategy picks sends the rows as one bulk mutation over a staged upload.
 */
public class BulkWriteTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private static String rows(Statement s, String sql) throws SQLException {
        try (ResultSet r = s.executeQuery(sql)) {
            int n = r.getMetaData().getColumnCount();
            StringBuilder b = new StringBuilder();
            while (r.next())
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
            return b.toString();
        }
    }

    /** The last bulk mutation of the shop, as "mutation name|line count". */
    private static String lastBulkMutation(java.sql.Connection c) throws Exception {
        OperationContext context = new ExecutionContextFactory().create();
        // Uses the driver connection's own settings, so the request goes to the same shop.
        context.set("connection", ((BaseConnection) c).settings);
        // Reports the shop's latest bulk mutation.
        String answer = BulkApiUtils.createRequest(context).send("{\"query\":\"{ currentBulkOperation(type: MUTATION) { status query objectCount } }\"}").getText();
        // Requires status COMPLETED. It skips the operation's name and variables up to the first
        // "{", then any escaped \r or \n, and captures the first field, which is the mutation
        // called. objectCount arrives as a quoted string.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"status\":\"COMPLETED\",\"query\":\"mutation[^{]*\\{(?:\\\\[rn])*(\\w+).*\"objectCount\":\"(\\d+)\"").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1) + "|" + m.group(2);
    }

    /**
     * INSERT and UPDATE ... SELECT FROM #TEMP: the variables of the rows (of all their batches) go
     * to a staged target as JSONL, one bulk mutation runs them, and the per-row results (the new
     * Ids, a line's userErrors) come from its result file into LastResultInfo#TEMP, each batch its
     * own lines; the rows are then read back.
     */
    @Test
    public void batchChangeRunsAsOneBulkMutation() throws Exception {
        // With BatchSize=2 the three rows form two batches, yet only one bulk mutation must run.
        String url = "jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok;UseBulkAPI=true;BulkPollingInterval=5;BatchSize=2";
        try (java.sql.Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO Collections#TEMP (Title) VALUES ('Bulk A')");
            // A blank title, which the mutation answers with a userError.
            s.executeUpdate("INSERT INTO Collections#TEMP (Title) VALUES ('')");
            s.executeUpdate("INSERT INTO Collections#TEMP (Title) VALUES ('Bulk B')");
            // the second line's userError (a blank title) fails that row only: it is left out of the results
            assertEquals(2, s.executeUpdate("INSERT INTO Collections (Title) SELECT Title FROM Collections#TEMP"));
            // Three lines were run, the failed one included.
            assertEquals("collectionCreate|3", lastBulkMutation(c));
            String[] results = rows(s, "SELECT Id, Success FROM LastResultInfo#TEMP").split(";");
            assertEquals(2, results.length);
            assertTrue(results[0], results[0].matches("gid://shopify/Collection/\\d+\\|true"));
            // The new Id of Bulk A, reused by the update below.
            String a = results[0].split("\\|")[0];
            assertEquals("Bulk A", rows(s, "SELECT Title FROM Collections WHERE Id = '" + a + "'"));
            assertEquals("Bulk B", rows(s, "SELECT Title FROM Collections WHERE Id = '" + results[1].split("\\|")[0] + "'"));

            s.executeUpdate("INSERT INTO Changes#TEMP (Id, Title) VALUES ('" + a + "', 'Bulk A2')");
            assertEquals(1, s.executeUpdate("UPDATE Collections (Id, Title) SELECT Id, Title FROM Changes#TEMP"));
            // The update runs as a bulk mutation of its own, with one line.
            assertEquals("collectionUpdate|1", lastBulkMutation(c));
            assertEquals("Bulk A2", rows(s, "SELECT Title FROM Collections WHERE Id = '" + a + "'"));
        }
    }

    /**
     * The result lines of a list-of-inputs mutation (metafieldsSet: a line per batch of two rows)
     * give a result row per object, as without bulk; a DELETE's lines give the deleted Ids (the
     * alias of deleteResolvePath, which the bulk mutation's text carries).
     */
    @Test
    public void bulkResultRowsMatchTheRows() throws Exception {
        String url = "jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok;UseBulkAPI=true;BulkPollingInterval=5;BatchSize=2";
        try (java.sql.Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // Three owners with BatchSize=2 make two batches: 1001 and 1002, then 1003.
            for (String owner : new String[] { "1001", "1002", "1003" })
                s.executeUpdate("INSERT INTO M#TEMP (OwnerId, Namespace, Key, Value, Type) VALUES ('gid://shopify/Product/" + owner + "', 'bulk', 'k', 'v', 'single_line_text_field')");
            assertEquals(3, s.executeUpdate("INSERT INTO Metafields (OwnerId, Namespace, Key, Value, Type) SELECT OwnerId, Namespace, Key, Value, Type FROM M#TEMP"));
            // Two lines, one per batch, yet three rows counted above.
            assertEquals("metafieldsSet|2", lastBulkMutation(c));
            String ids = rows(s, "SELECT Id FROM LastResultInfo#TEMP");
            // One result row for each of the three metafields, not one per line.
            assertTrue(ids, ids.matches("gid://shopify/Metafield/\\d+(;gid://shopify/Metafield/\\d+){2}"));
            for (String id : ids.split(";"))
                s.executeUpdate("INSERT INTO D#TEMP (Id) VALUES ('" + id + "')");
            assertEquals(3, s.executeUpdate("DELETE FROM Metafields WHERE EXISTS SELECT Id FROM D#TEMP"));
            // The delete mutation takes one row per line: three lines.
            assertEquals("metafieldDelete|3", lastBulkMutation(c));
            // The deleted Ids come back in the same order as the created ones.
            assertEquals(ids, rows(s, "SELECT Id FROM LastResultInfo#TEMP"));
        }
    }
}
