/*
 * Runs the MySQL wire-protocol server in front of the driver and talks to it as a MySQL client
 * would. Each test starts an AdminServer from shopifyadmin and then a MySqlServer on its own
 * thread, configured with a user, a password and a driver connection string pointing at the shop.
 * The first test reads rows through MariaDB Connector/J and checks password refusal. The second
 * runs the mariadb command-line client, compares its printed output, and compares the driver's
 * DatabaseMetaData flags. Both servers are stopped in finally, even when an assertion fails.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import shopifyadmin.AdminServer;

/** The MySQL remoting server, through MariaDB Connector/J on loopback, against the Admin API stand-in. */
public class MySqlServerTest {
    @Test
    public void clientReadsTheDriversRowsAndAWrongPasswordIsRefused() throws Exception {
        // Port 0 lets the system choose a free port, which port() reports back for the URL.
        AdminServer shop = AdminServer.start(0, "tok", null);
        // The arguments are the listening port, the accepted user and password, and the driver
        // properties used to reach the shop.
        MySqlServer server = new MySqlServer(0, "shop", "secret",
                "ShopURL=http://127.0.0.1:" + shop.port() + "/;AuthScheme=AccessToken;AccessToken=tok");
        new Thread(server).start();
        String url = "jdbc:mariadb://127.0.0.1:" + server.getPort() + "/Shopify";
        try (Connection c = DriverManager.getConnection(url, "shop", "secret")) {
            // Two Acme products are expected, in title order.
            ResultSet r = c.createStatement().executeQuery("SELECT Title FROM Products WHERE Vendor = 'Acme' ORDER BY Title");
            assertEquals("Title", r.getMetaData().getColumnName(1));
            assertTrue(r.next());
            assertEquals("Cotton T-Shirt", r.getString(1));
            assertTrue(r.next());
            assertEquals("Wool Sweater", r.getString(1));
            assertFalse(r.next());
            try {
                DriverManager.getConnection(url, "shop", "wrong");
                fail("a wrong password was accepted");
            } catch (SQLException e) {
                // 1045 is MySQL's access-denied error code.
                assertEquals(1045, e.getErrorCode());
            }
        } finally {
            server.close();
            shop.stop();
        }
    }

    /**
     * Debian's mariadb client prints a DATETIME without a zero fraction, booleans as 1 and 0 and a
     * quotient with no end of digits; nulls sort first, FULL OUTER JOIN and correlated sub-queries
     * run, as the driver's DatabaseMetaData answers.
     */
    @Test
    public void mariadbClientPrintsValuesAsMySqlAndTheMetadataAnswersWhatTheSqlDoes() throws Exception {
        AdminServer shop = AdminServer.start(0, "tok", null);
        String settings = "ShopURL=http://127.0.0.1:" + shop.port() + "/;AuthScheme=AccessToken;AccessToken=tok";
        MySqlServer server = new MySqlServer(0, "shop", "secret", settings);
        new Thread(server).start();
        try {
            // -N drops column headers, -B prints tab-separated rows, and -e runs the four
            // statements. The error stream is merged so that any client error shows up in the
            // compared text.
            Process client = new ProcessBuilder("mariadb", "-h", "127.0.0.1", "-P", "" + server.getPort(), "-ushop", "-psecret", "-N", "-B", "Shopify", "-e",
                    "SELECT CreatedAt, Taxable, Price > 30, 2.0 / 3 FROM ProductVariants WHERE Price = 21.99;"
                    + "SELECT CompareAtPrice FROM ProductVariants ORDER BY CompareAtPrice LIMIT 1;"
                    + "SELECT COUNT(*) FROM Products p FULL OUTER JOIN Collections c ON c.Title = p.Title;"
                    + "SELECT Title FROM Products p WHERE TotalInventory > (SELECT MIN(InventoryQuantity) FROM ProductVariants v WHERE v.ProductId = p.Id)")
                    .redirectErrorStream(true).start();
            // The output has one line per result row. The first query gives the DATETIME, the
            // boolean 1, the comparison 0 and the quotient. The NULL sorts first, the full outer
            // join counts 6, and the correlated sub-query yields one title.
            assertEquals("2024-01-10 09:00:00\t1\t0\t0.6666666666666666666666666666666667\nNULL\n6\nCotton T-Shirt\n",
                    new String(client.getInputStream().readAllBytes(), "UTF-8"));
            // This connection goes straight through the driver with the same settings, not through
            // the MySQL server.
            java.sql.DatabaseMetaData md = DriverManager.getConnection("jdbc:shopify:" + settings).getMetaData();
            assertTrue(md.nullsAreSortedLow() && md.supportsFullOuterJoins() && md.supportsCorrelatedSubqueries());
        } finally {
            server.close();
            shop.stop();
        }
    }
}
