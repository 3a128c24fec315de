/*
 * Drives INSERT, UPDATE, DELETE, UPSERT, EXEC and statement batches through the jdbc:shopify
 * driver against an AdminServer that the whole class shares, then reads the effect back with
 * SELECT. Many checks read LastResultInfo#TEMP, where a change leaves the Id of each row it wrote.
 * connect builds each URL from the server's port and token, and a suffix adds options such as
 * Readonly=true or BatchSize=2. error and rows reduce an expected failure or a result set to one
 * string to compare. All tests run against one server, so rows one test writes remain for the
 * next.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** INSERT, UPDATE and DELETE on shop tables through the driver, against the Admin API stand-in. */
public class ShopifyWriteTest {
    /**
     * Started once for the class in startServer and read by connect for its port, so connections
     * only work between startServer and stopServer.
     */
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is not fixed here but read back through server.port(); "tok" is the same token
        // connect puts in AccessToken.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the one server after the last test of the class.
        server.stop();
    }

    private static Connection connect() throws SQLException {
        // The default connection, with no options beyond shop URL, auth scheme and token.
        return connect("");
    }

    private static Connection connect(String more) throws SQLException {
        // more is appended right after the token, so it must start with ';': ";Readonly=true"
        // gives "...AccessToken=tok;Readonly=true".
        return DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok" + more);
    }

    /** The message of the error the statement raises. */
    private static String error(Statement s, String sql) {
        try {
            // Uses execute rather than executeUpdate so that the same helper can check queries,
            // changes and EXEC alike.
            s.execute(sql);
        } catch (SQLException e) {
            return e.getMessage();
        }
        // fail throws, so the return after it is never reached; Java still needs it to compile the
        // method.
        fail("no error: " + sql);
        return null;
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private static String rows(Statement s, String sql) throws SQLException {
        // The result set is closed on return or exception, so a Statement can be reused for the
        // next query.
        try (ResultSet r = s.executeQuery(sql)) {
            int n = r.getMetaData().getColumnCount();
            StringBuilder b = new StringBuilder();
            while (r.next())
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
            return b.toString();
        }
    }

    @Test
    public void insertedRowIsReadBack() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // The count 1 is the one row the driver reports for the single INSERT.
            assertEquals(1, s.executeUpdate("INSERT INTO Collections (Title) VALUES ('New')"));
            // An exact match only holds while no other row titled 'New' exists in the shared
            // server.
            assertEquals("New", rows(s, "SELECT Title FROM Collections WHERE Title = 'New'"));
        }
    }

    @Test
    public void insertedIdComesBackInLastResultInfo() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("INSERT INTO Collections (Title, Handle) VALUES ('Autumn', 'autumn-sale')"));
            // After an INSERT, LastResultInfo#TEMP holds the new row's Id, which the next SELECT
            // then uses as a key.
            String id = rows(s, "SELECT Id FROM LastResultInfo#TEMP");
            assertTrue(id, id.startsWith("gid://shopify/Collection/"));
            // The Id is spliced into the SQL text, so reading by it proves both values were stored
            // on the row created.
            assertEquals("Autumn|autumn-sale", rows(s, "SELECT Title, Handle FROM Collections WHERE Id = '" + id + "'"));
        }
    }

    @Test
    public void updateAndDeleteById() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO Collections (Title) VALUES ('Spring')");
            String id = rows(s, "SELECT Id FROM LastResultInfo#TEMP");
            // Both columns change in one UPDATE keyed by the Id the INSERT gave.
            assertEquals(1, s.executeUpdate("UPDATE Collections SET Title = 'Spring sale', Handle = 'spring' WHERE Id = '" + id + "'"));
            assertEquals("Spring sale|spring", rows(s, "SELECT Title, Handle FROM Collections WHERE Id = '" + id + "'"));
            assertEquals(1, s.executeUpdate("DELETE FROM Collections WHERE Id = '" + id + "'"));
            // An empty string means the SELECT returned no row after the DELETE.
            assertEquals("", rows(s, "SELECT Title FROM Collections WHERE Id = '" + id + "'"));
        }
    }
    @Test
    public void variantUpdateByIdTakesItsProductId() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // productVariantsBulkUpdate takes the product too: the change reads Id and ProductId of its row
            assertEquals(1, s.executeUpdate("UPDATE ProductVariants SET Barcode = 'B3' WHERE Id = 'gid://shopify/ProductVariant/2003'"));
            // ProductId comes back as the variant's product, and Barcode as the new value, so the
            // update reached the right variant.
            assertEquals("gid://shopify/Product/1002|B3", rows(s, "SELECT ProductId, Barcode FROM ProductVariants WHERE Id = 'gid://shopify/ProductVariant/2003'"));
        }
    }


    @Test
    public void userErrorsAndReadonly() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // A blank Title is refused by the server, and its message surfaces as the
            // SQLException's message.
            String message = error(s, "INSERT INTO Collections (Handle) VALUES ('untitled')");
            assertTrue(message, message.contains("Title can't be blank"));
            // An UPDATE by an Id that does not exist fails with the server's message rather than
            // giving a count of 0.
            message = error(s, "UPDATE Collections SET Title = 'X' WHERE Id = 'gid://shopify/Collection/404'");
            assertTrue(message, message.contains("Collection does not exist"));
        }
        // Readonly=true in the URL makes the driver refuse changes.
        try (Connection c = connect(";Readonly=true"); Statement s = c.createStatement()) {
            assertTrue(error(s, "DELETE FROM Collections WHERE Id = 'gid://shopify/Collection/3001'").contains("read-only"));
            // The title is unchanged, so the refused DELETE had no effect.
            assertEquals("Summer", rows(s, "SELECT Title FROM Collections WHERE Id = 'gid://shopify/Collection/3001'"));
        }
    }

    @Test
    public void metafieldDeletesUnknownColumnsChangesByWhereAndReadonlyExec() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // a metafield goes by its Id, or by owner, namespace and key through the Id they select
            assertEquals(1, s.executeUpdate("DELETE FROM Metafields WHERE Id = 'gid://shopify/Metafield/7001'"));
            // Creates the metafield that the next DELETE removes by owner, namespace and key
            // instead of by Id.
            s.executeUpdate("UPSERT INTO Metafields (OwnerId, Namespace, Key, Value, Type) VALUES ('gid://shopify/Product/1004', 'custom', 'fit', 'slim', 'single_line_text_field')");
            assertEquals(1, s.executeUpdate("DELETE FROM Metafields WHERE OwnerId = 'gid://shopify/Product/1004' AND Namespace = 'custom' AND Key = 'fit'"));
            // An empty result means no metafield with those owners and keys remains after both
            // deletes.
            assertEquals("", rows(s, "SELECT Key FROM Metafields WHERE OwnerId IN ('gid://shopify/Product/1001', 'gid://shopify/Product/1004') AND Key IN ('material', 'fit')"));
            // An unknown column gets the same message in INSERT and in UPDATE.
            assertEquals("Unknown column 'Bogus'.", error(s, "INSERT INTO Products (Title, Bogus) VALUES ('A', 'B')"));
            assertEquals("Unknown column 'Bogus'.", error(s, "UPDATE Products SET Bogus = 1 WHERE Id = 'gid://shopify/Product/1001'"));
            // a change by a WHERE gives its rows in LastResultInfo#TEMP, as a change by Id does
            s.executeUpdate("INSERT INTO Collections (Title) VALUES ('Spring26')");
            String id = rows(s, "SELECT Id FROM LastResultInfo#TEMP");
            // This second INSERT replaces LastResultInfo#TEMP with Other26's Id, so the check
            // below can only pass if the UPDATE by WHERE wrote Spring26's Id there again.
            s.executeUpdate("INSERT INTO Collections (Title) VALUES ('Other26')");
            // The count 1 is the one row titled Spring26; Other26 is not touched.
            assertEquals(1, s.executeUpdate("UPDATE Collections SET Title = 'Winter26' WHERE Title = 'Spring26'"));
            assertEquals(id, rows(s, "SELECT Id FROM LastResultInfo#TEMP"));
        }
        try (Connection c = connect(";Readonly=true"); Statement s = c.createStatement()) {
            // The count is read before the EXEC so that the check compares with whatever earlier
            // tests left in collection 3002.
            String count = "SELECT ProductsCount FROM Collections WHERE Id = 'gid://shopify/Collection/3002'", before = rows(s, count);
            // EXEC of a mutation is refused on a read-only connection just as INSERT, UPDATE and
            // DELETE are.
            assertTrue(error(s, "EXEC CollectionRemoveProducts CollectionId = 'gid://shopify/Collection/3002', ProductIds = 'gid://shopify/Product/1001'").contains("read-only"));
            // The same count afterwards shows the refused EXEC removed nothing.
            assertEquals(before, rows(s, count));
        }
    }

    @Test
    public void storedProceduresRunAsMutations() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // the input rows from a temporary table, described by the model the argument references
            s.executeUpdate("INSERT INTO Uploads#TEMP (Resource, FileName, HttpMethod, MimeType) VALUES ('FILE', 'a.txt', 'POST', 'text/plain')");
            // A second row, so the EXEC below must return one target per input row.
            s.executeUpdate("INSERT INTO Uploads#TEMP (Resource, FileName, HttpMethod, MimeType) VALUES ('IMAGE', 'b.png', 'POST', 'image/png')");
            // The argument names the temporary table whose rows become the procedure's input list.
            String target = rows(s, "EXEC StagedUploadsCreate @StagedUploadInput = 'Uploads#TEMP'");
            String[] targets = target.split(";");
            assertEquals(target, 2, targets.length);
            // The first target's columns are its URL on the server's port ending in the file name,
            // the parameter names, then the values starting with the given MIME type.
            assertTrue(target, targets[0].startsWith("http://127.0.0.1:" + server.port() + "/") && targets[0].contains("/a.txt|Content-Type,success_action_status,acl,key|text/plain,"));
            assertTrue(target, targets[1].endsWith("/b.png"));
            // 251 product ids: two aliased collectionRemoveProducts of at most 250, each job polled until done
            StringBuilder ids = new StringBuilder();
            // i % 4 cycles the ids through products 1001 to 1004, so the 251 entries repeat four
            // products, yet still exceed one call's limit of 250.
            for (int i = 0; i < 251; i++)
                ids.append(i > 0 ? "," : "").append("gid://shopify/Product/100").append(1 + i % 4);
            String job = rows(s, "EXEC CollectionRemoveProducts CollectionId = 'gid://shopify/Collection/3002', ProductIds = '" + ids + "'");
            // Two rows, one per aliased call, each a job Id with True.
            assertTrue(job, job.matches("gid://shopify/Job/\\d+\\|True;gid://shopify/Job/\\d+\\|True"));
            // A count of 0 shows both calls took effect on collection 3002.
            assertEquals("0", rows(s, "SELECT ProductsCount FROM Collections WHERE Id = 'gid://shopify/Collection/3002'"));
            // Splitting at '|' and taking element 0 gives the first job's Id; Done is true because
            // the job was polled until it finished.
            assertEquals("true", rows(s, "SELECT Done FROM Jobs WHERE Id = '" + job.split("\\|")[0] + "'"));
            // A product that does not exist makes the procedure fail with the server's message.
            assertTrue(error(s, "EXEC CollectionRemoveProducts CollectionId = 'gid://shopify/Collection/3002', ProductIds = 'gid://shopify/Product/9'").contains("Product does not exist"));
        }
    }

    @Test
    public void statementBatchGivesACountPerStatement() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.addBatch("INSERT INTO Customers (FirstName, LastName, Email) VALUES ('Grace', 'Hopper', 'grace.hopper@example.com')");
            s.addBatch("UPDATE Collections SET Handle = 'summer-sale' WHERE Id = 'gid://shopify/Collection/3001'");
            // executeBatch gives one update count per statement, here 1 for each.
            assertEquals("[1, 1]", java.util.Arrays.toString(s.executeBatch()));
            assertEquals("Hopper", rows(s, "SELECT LastName FROM Customers WHERE Email = 'grace.hopper@example.com'"));
            assertEquals("summer-sale", rows(s, "SELECT Handle FROM Collections WHERE Id = 'gid://shopify/Collection/3001'"));
            s.addBatch("INSERT INTO Collections (Title) VALUES ('Batch')");
            s.addBatch("INSERT INTO Collections (Handle) VALUES ('untitled')");
            try {
                // The second statement of this batch has no Title and must fail.
                s.executeBatch();
                fail();
            } catch (java.sql.BatchUpdateException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Title can't be blank"));
                // The update counts of the BatchUpdateException hold only the statement before the
                // failing one, so the first INSERT is reported as done.
                assertEquals("[1]", java.util.Arrays.toString(e.getUpdateCounts()));
            }
        }
    }

    @Test
    public void upsertSetsTheSameRowAgain() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Owner, namespace and key stay fixed; %s is only the Value, so both upserts address
            // one metafield.
            String upsert = "UPSERT INTO Metafields (OwnerId, Namespace, Key, Value, Type) VALUES ('gid://shopify/Product/1003', 'custom', 'care', '%s', 'single_line_text_field')";
            // The first UPSERT creates the metafield.
            assertEquals(1, s.executeUpdate(String.format(upsert, "Wash cold")));
            String id = rows(s, "SELECT Id FROM LastResultInfo#TEMP");
            assertTrue(id, id.startsWith("gid://shopify/Metafield/"));
            // The second UPSERT sets a new value on that same metafield.
            assertEquals(1, s.executeUpdate(String.format(upsert, "Dry clean")));
            // The same Id in LastResultInfo#TEMP shows it updated the row instead of creating one.
            assertEquals(id, rows(s, "SELECT Id FROM LastResultInfo#TEMP"));
            // Collections has no upsert, so the driver refuses the statement with this message.
            assertEquals("Unable to perform 'Upsert' operation on 'Collections' table.", error(s, "UPSERT INTO Collections (Title) VALUES ('Winter')"));
        }
    }

    @Test
    public void insertFromTempRunsInBatchesOfBatchSize() throws Exception {
        // BatchSize=2 splits the three temporary rows into a batch of two and a batch of one.
        try (Connection c = connect(";BatchSize=2"); Statement s = c.createStatement()) {
            for (String owner : new String[] { "1002", "1003", "9" })
                s.executeUpdate("INSERT INTO Metafields#TEMP (OwnerId, Namespace, Key, Value, Type) VALUES ('gid://shopify/Product/" + owner + "', 'specs', 'fabric', 'x', 'single_line_text_field')");
            // one metafieldsSet for the first two rows, one for the third, whose owner does not
            // exist: that batch fails as a whole and its row is left out of the count and results
            assertEquals(2, s.executeUpdate("INSERT INTO Metafields (OwnerId, Namespace, Key, Value, Type) SELECT OwnerId, Namespace, Key, Value, Type FROM Metafields#TEMP"));
            // Only the rows of the batch that succeeded are listed, each with Success true.
            String[] results = rows(s, "SELECT Id, Success FROM LastResultInfo#TEMP").split(";");
            assertEquals(2, results.length);
            assertTrue(results[0], results[0].matches("gid://shopify/Metafield/\\d+\\|true"));
            // The two rows carry different metafield Ids, one per owner.
            assertTrue(results[1], results[1].matches("gid://shopify/Metafield/\\d+\\|true") && !results[1].equals(results[0]));
        }
    }

    /**
     * A client's setReadOnly(false) (sqlline's on connect) leaves Readonly=true in force, and
     * setReadOnly(true) holds for a change by a WHERE too; a batch from a temporary table of a list
     * argument (metafieldsSet) writes its rows to a batch table of its own, named after the changed
     * table, so the temporary table may have any name and is still there for the next change, and
     * names a column it can't take; EXEC's values given without names are the procedure's inputs
     * in their order, and an unknown procedure is named as one.
     */
    @Test
    public void readonlyBatchTemporaryTableAndExecByPosition() throws Exception {
        try (Connection c = connect(";Readonly=true"); Statement s = c.createStatement()) {
            // setReadOnly(false) does not lift Readonly=true from the URL.
            c.setReadOnly(false);
            assertTrue(error(s, "INSERT INTO Collections (Title) VALUES ('Writable')").contains("read-only"));
        }
        try (Connection c = connect(); Statement s = c.createStatement()) {
            c.setReadOnly(true);
            // With setReadOnly(true) an UPDATE by WHERE changes nothing and reports 0 rows.
            assertEquals(0, s.executeUpdate("UPDATE Customers SET Phone = '+15559999999' WHERE FirstName = 'Alan'"));
            // The phone differs from the value the UPDATE tried to set.
            assertTrue(!rows(s, "SELECT Phone FROM Customers WHERE FirstName = 'Alan'").equals("+15559999999"));
        }
        // BatchSize=2 splits the three Sizes#TEMP rows into two metafieldsSet calls.
        try (Connection c = connect(";BatchSize=2"); Statement s = c.createStatement()) {
            for (String owner : new String[] { "1001", "1002", "1003" })
                s.executeUpdate("INSERT INTO Sizes#TEMP (OwnerId, Namespace, Key, Value, Type) VALUES ('gid://shopify/Product/" + owner + "', 'specs', 'size', 'M', 'single_line_text_field')");
            // All three rows are counted, from both batches.
            assertEquals(3, s.executeUpdate("INSERT INTO Metafields (OwnerId, Namespace, Key, Value, Type) SELECT OwnerId, Namespace, Key, Value, Type FROM Sizes#TEMP"));
            // Reads Sizes#TEMP again, which only works because the INSERT left that temporary
            // table in place.
            assertEquals(1, s.executeUpdate("UPSERT INTO Metafields (OwnerId, Namespace, Key, Value, Type) SELECT OwnerId, Namespace, Key, Value, Type FROM Sizes#TEMP"));
            // a column the mutation can't take is named, in a batch as in one row
            s.executeUpdate("INSERT INTO Stock#TEMP (Title, TotalInventory) VALUES ('Hat', 3)");
            // In a batch from a temporary table, the unusable column is named with the same
            // message as for a single row.
            assertEquals("The column 'TotalInventory' cannot be used for this operation.", error(s, "INSERT INTO Products (Title, TotalInventory) SELECT Title, TotalInventory FROM Stock#TEMP"));
            // Unnamed values fill the procedure's inputs in order, here CollectionId and then
            // ProductIds.
            assertTrue(rows(s, "EXEC CollectionRemoveProducts 'gid://shopify/Collection/3001', 'gid://shopify/Product/1004'").endsWith("|True"));
            // An EXEC of a name that is no procedure fails with this message.
            assertEquals("Could not find a Procedure matching: NoSuchProcedure", error(s, "EXEC NoSuchProcedure 'x'"));
            // The count of 1 left in collection 3001 shows the EXEC by position removed the
            // product.
            assertEquals("1", rows(s, "SELECT ProductsCount FROM Collections WHERE Id = 'gid://shopify/Collection/3001'"));
        }
    }
}
