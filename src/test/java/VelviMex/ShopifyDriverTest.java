/*
 * Drives the Shopify JDBC driver through DriverManager, DriverConnectionFactory and
 * ShopifyConnectionPoolDataSource, checking what each entry point builds from a connection string.
 * Covered here are URL parsing (quoting, names in any case, the later of two names winning,
 * malformed pairs refused with SQLState 08001), the driver's property table, settings defaults,
 * the licence error on prepared and callable statements, and connection state, warnings and
 * metadata. Tests that need answers start an AdminServer on a free port and stop it in a finally
 * block. The helper settingsOf casts to LicensedConnection, so it only works on connections this
 * driver made.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

import shopifyadmin.AdminServer;

public class ShopifyDriverTest {
    /**
     * No server is started for the tests that use this URL; they inspect settings or fail before
     * any read.
     */
    private static final String URL = "jdbc:shopify:ShopURL=http://127.0.0.1:8080/;AccessToken=abc;AuthScheme=AccessToken";

    /**
     * Reads the connection's settings field directly; any connection other than a
     * LicensedConnection gives a ClassCastException.
     */
    private static ConnectionSettings settingsOf(Connection c) {
        return ((LicensedConnection) c).settings;
    }

    @Test
    public void driverManagerFindsTheDriverByUrl() throws Exception {
        Connection c = DriverManager.getConnection(URL);
        assertTrue(c instanceof LicensedConnection);
        // The lowercase name finds the value given as ShopURL, so property lookup ignores case.
        assertEquals("http://127.0.0.1:8080/", settingsOf(c).getProperty("shopurl"));
        // the URL went through ConnectionStringBuilder: its defaults are set too
        assertEquals("60", settingsOf(c).getSetting("Timeout"));

        Driver driver = DriverManager.getDriver(URL);
        assertTrue(driver instanceof ShopifyDriver);
        // The prefix is matched without regard to case, and a URL with nothing after the prefix is
        // still accepted.
        assertTrue(driver.acceptsURL("JDBC:SHOPIFY:"));
        assertFalse(driver.acceptsURL("jdbc:mysql://127.0.0.1/x"));
        try {
            // No registered driver accepts this prefix, so DriverManager itself throws the
            // SQLException.
            DriverManager.getConnection("jdbc:other:ShopURL=x");
            fail("another driver's URL was accepted");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void urlValuesAreQuotedAndMalformedPairsRefused() throws Exception {
        // Traced: the single-quoted value keeps its ';' and '=', and each doubled quote becomes
        // one, so 'a;b=''c''' reads as a;b='c'. The blank pair between semicolons is skipped,
        // spaces around the name and '=' are trimmed, and double quotes also delimit a value.
        Connection c = DriverManager.getConnection("jdbc:shopify:ProxyExceptions='a;b=''c''';  ; shopurl = \"http://127.0.0.1/\"");
        assertEquals("a;b='c'", settingsOf(c).getProperty("ProxyExceptions"));
        assertEquals("http://127.0.0.1/", settingsOf(c).getProperty("ShopURL"));
        // A name without '=', an empty name and an unclosed quote are each refused with SQLState
        // 08001.
        for (String url : new String[] { "jdbc:shopify:ShopURL", "jdbc:shopify:=x", "jdbc:shopify:Other='open" }) {
            try {
                DriverManager.getConnection(url);
                fail(url);
            } catch (SQLException expected) {
                assertEquals("08001", expected.getSQLState());
            }
        }
    }

    @Test
    public void propertyInfoListsTheDocumentedRowsWithTheUrlValues() throws Exception {
        // Properties may be null. Each of the 72 rows carries the URL's value where one is given,
        // even under a lowercase name, and the default otherwise, as Schema shows.
        DriverPropertyInfo[] info = new ShopifyDriver().getPropertyInfo("jdbc:shopify:authscheme=AccessToken", null);
        assertEquals(72, info.length);
        DriverPropertyInfo auth = null, schema = null;
        for (DriverPropertyInfo p : info) {
            if (p.name.equals("AuthScheme")) auth = p;
            if (p.name.equals("Schema")) schema = p;
        }
        assertEquals("AccessToken", auth.value);
        assertTrue(auth.required);
        assertEquals(3, auth.choices.length);
        assertEquals("GRAPHQL-2026-01", schema.value);
        assertFalse(schema.required);
    }

    @Test
    public void plainStatementsPassButPreparedOnesRaiseTheLicenceError() throws Exception {
        Connection c = DriverManager.getConnection(URL);
        Statement st = c.createStatement();
        try {
            // The misspelt keyword is named in quotes in the SQLSyntaxErrorException.
            st.execute("SELEC Id FROM Products");
            fail("a syntax error ran");
        } catch (SQLSyntaxErrorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'SELEC'"));
        }
        try {
            // Both prepare methods throw an unchecked exception; the prepareCall one wraps an
            // SQLException as its cause.
            c.prepareStatement("SELECT Id FROM Products");
            fail("prepared statement handed out without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license"));
        }
        try {
            c.prepareCall("EXEC GetOrders");
            fail("callable statement handed out without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
        // A key with this prefix alone is not accepted.
        assertFalse(LicenseValidator.isValidKey("DataSync_anything"));
    }

    @Test
    public void settingsIgnoreCaseAndFallBackToTheTable() throws Exception {
        // Names are given in upper and lower case here, and getters find them under mixed case.
        ConnectionSettings s = settingsOf(DriverManager.getConnection("jdbc:shopify:USEBULKAPI=true;bulkpagesize=500"));
        assertTrue(s.getBoolean("UseBulkApi", false));
        assertEquals(500, s.getInt("BulkPageSize", 1000));
        assertEquals(25L, s.getLong("BulkTimeout", 0L));
        // getProperty falls back to the defaults table, while getSetting returns only values
        // stored on the connection: null for MaxThreads but "60" for Timeout, which the builder
        // stores.
        assertEquals("2", s.getProperty("MaxThreads"));
        assertNull(s.getSetting("MaxThreads"));
        assertTrue(s.getBoolean("UseColumnNameAsGraphQLAlias", true));
        // The defaults table is also looked up by a lowercase name.
        assertEquals("0", DataConnection.defaultSetting("batchsize"));
        assertEquals("GRAPHQL-2026-01", s.getVersion());
    }

    @Test
    public void driverConnectionFactoryParsesTheConnectionString() throws Exception {
        // The connection string carries no jdbc:shopify: prefix, and the handle's data connection
        // is the settings object.
        ConnectionHandle handle = new DriverConnectionFactory().open("c", "VelviMex.ShopifyDriver", "ShopURL=http://127.0.0.1/", null);
        assertEquals("http://127.0.0.1/", ((ConnectionSettings) handle.getDataConnection()).getProperty("ShopUrl"));
        // Each row holds a driver, a connection string, and the text the error must contain; an
        // empty driver or an empty connection string is refused.
        for (String[] bad : new String[][] { { "", "ShopURL=x", "driver" }, { "d", "", "connection string" } }) {
            try {
                new DriverConnectionFactory().open("c", bad[0], bad[1], null);
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad[2]));
            }
        }
    }

    @Test
    public void dataSourceHandsOutPooledConnectionsThatReportCloseAndErrors() throws Exception {
        // Port 0 lets the server take any free port, read back through port().
        AdminServer server = AdminServer.start(0, "tok", null);
        try {
            PooledConnection pooled = new ShopifyConnectionPoolDataSource("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port()
                + "/;AuthScheme=AccessToken;AccessToken=tok", "me", null).getPooledConnection();
            final List<String> events = new ArrayList<String>();
            // Events are recorded in order, so the assertions below fix the sequence as error
            // first, then close.
            pooled.addConnectionEventListener(new ConnectionEventListener() {
                public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
                public void connectionErrorOccurred(ConnectionEvent e) { events.add("error: " + e.getSQLException().getMessage()); }
            });
            Connection handle = pooled.getConnection();
            ResultSet r = handle.createStatement().executeQuery("SELECT Title FROM Products WHERE Vendor = 'Acme' ORDER BY Title");
            assertTrue(r.next());
            assertEquals("Cotton T-Shirt", r.getString(1));
            try {
                // Besides being thrown, the licence error reaches the listener as
                // connectionErrorOccurred.
                handle.prepareStatement("SELECT 1");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license"));
            }
            // Closing the handle sends connectionClosed once; the second close adds no event,
            // which keeps the count at 2.
            handle.close();
            assertTrue(handle.isClosed());
            // a closed handle no longer reaches the physical connection, and closing it again reports nothing
            try {
                handle.createStatement();
                fail();
            } catch (SQLException e) {
                assertEquals("08003", e.getSQLState());
            }
            handle.close();
            assertEquals(2, events.size());
            assertTrue(events.get(0), events.get(0).startsWith("error: No valid license"));
            assertEquals("closed", events.get(1));
            // the physical connection stays open for the next handle until the pooled connection is closed
            assertEquals("me", pooled.getConnection().getMetaData().getUserName());
            // Once the pooled connection is closed, asking for a handle gives SQLState 08003.
            pooled.close();
            try {
                pooled.getConnection();
                fail();
            } catch (SQLException e) {
                assertEquals("08003", e.getSQLState());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void laterNameInAnyCaseWinsAndUnreachableShopsOrForeignUrlsGiveTheirCause() throws Exception {
        AdminServer server = AdminServer.start(0, "tok", null);
        String shop = "jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;";
        try {
            // The server accepts only "tok". Both orders pass only because the later name wins,
            // whichever case it uses.
            for (String tokens : new String[] { "AccessToken=wrong;accesstoken=tok", "accesstoken=wrong;AccessToken=tok" }) {
                assertTrue(tokens, DriverManager.getConnection(shop + tokens).createStatement().executeQuery("SELECT Title FROM Products").next());
            }
        } finally {
            server.stop();
        }
        try {
            // The server is stopped, so the read fails. The message must carry the cause's text
            // rather than end in "null".
            DriverManager.getConnection(shop + "AccessToken=tok").createStatement().executeQuery("SELECT Title FROM Products");
            fail("read from a stopped shop");
        } catch (SQLException e) {
            assertFalse(e.getMessage(), e.getMessage().endsWith("null"));
        }
        try {
            // A foreign URL is refused with 08001 when the pooled connection is requested, not
            // when the data source is built.
            new ShopifyConnectionPoolDataSource("jdbc:mysql://127.0.0.1/x", null, null).getPooledConnection();
            fail("pooled connection for another driver's URL");
        } catch (SQLException e) {
            assertEquals("08001", e.getSQLState());
        }
    }

    @Test
    public void connectionStateAndMetaData() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1/;Schema=GRAPHQL-2025-10", "me", "secret");
        DatabaseMetaData md = c.getMetaData();
        // getURL returns the URL exactly as given. Schema GRAPHQL-2025-10 is read as database
        // version 2025.10.
        assertEquals("jdbc:shopify:ShopURL=http://127.0.0.1/;Schema=GRAPHQL-2025-10", md.getURL());
        assertEquals("me", md.getUserName());
        assertEquals(ShopifyDriver.DRIVER_NAME, md.getDriverName());
        assertEquals(2025, md.getDatabaseMajorVersion());
        assertEquals(10, md.getDatabaseMinorVersion());
        assertTrue(c.getAutoCommit());
        c.setAutoCommit(false);
        assertFalse(c.getAutoCommit());
        // Asking for an updatable result set leaves a warning on the connection, which
        // clearConnection-level clearWarnings then removes.
        c.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_UPDATABLE);
        assertTrue(c.getWarnings() != null);
        c.clearWarnings();
        assertNull(c.getWarnings());
        Statement st = c.createStatement();
        // Closing the connection also closes the statement made from it; a later createStatement
        // gives 08003.
        c.close();
        assertTrue(c.isClosed());
        assertTrue(st.isClosed());
        try {
            c.createStatement();
            fail("statement from a closed connection");
        } catch (SQLException expected) {
            assertEquals("08003", expected.getSQLState());
        }
    }
}
