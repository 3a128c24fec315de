package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** UPDATE and DELETE by a WHERE on other columns than the key, through the driver against the stand-in. */
public class DmlKeysTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which connect reads back through
        // server.port(); "tok" must equal the AccessToken in the URL.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Connection connect(String more) throws SQLException {
        // The extra properties are appended after the token, so a non-empty value must begin with
        // ";".
        return DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok" + more);
    }

    private static String titles(Statement s) throws SQLException {
        StringBuilder b = new StringBuilder();
        // ORDER BY keeps the joined titles in a fixed order, so whole strings can be compared.
        try (ResultSet r = s.executeQuery("SELECT Title FROM Collections ORDER BY Title")) {
            while (r.next())
                b.append(b.length() > 0 ? "|" : "").append(r.getString(1));
        }
        return b.toString();
    }

    @Test
    public void whereIsResolvedToTheKeysOfItsRows() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            assertEquals("Acme|Summer", titles(s));
            // the engine finds the rows (UPPER is evaluated locally), then each is changed by its Id
            assertEquals(1, s.executeUpdate("UPDATE Collections SET Title = 'Acme 2' WHERE UPPER(Title) = 'ACME'"));
            assertEquals(1, s.executeUpdate("DELETE FROM Collections WHERE UPPER(Title) = 'SUMMER'"));
            assertEquals("Acme 2", titles(s));
            // A writable connection changes rows without leaving a warning.
            assertNull(s.getWarnings());
            // no row: the command is FALSE and nothing is sent
            assertEquals(0, s.executeUpdate("DELETE FROM Collections WHERE Title = 'None'"));
        }
        // a read-only connection refuses the update and the delete with a warning and changes nothing
        try (Connection c = connect(";Readonly=true"); Statement s = c.createStatement()) {
            // The refusal returns 0 and sets a warning rather than throwing.
            assertEquals(0, s.executeUpdate("UPDATE Collections SET Title = 'Y' WHERE UPPER(Title) = 'ACME 2'"));
            assertEquals("The change is not supported on a read-only connection.", s.getWarnings().getMessage());
            assertEquals(0, s.executeUpdate("DELETE FROM Collections WHERE UPPER(Title) = 'ACME 2'"));
            // The title written by the first connection is still there.
            assertEquals("Acme 2", titles(s));
        }
    }
}
