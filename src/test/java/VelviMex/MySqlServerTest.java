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
        AdminServer shop = AdminServer.start(0, "tok", null);
        MySqlServer server = new MySqlServer(0, "shop", "secret",
                "ShopURL=http://127.0.0.1:" + shop.port() + "/;AuthScheme=AccessToken;AccessToken=tok");
        new Thread(server).start();
        String url = "jdbc:mariadb://127.0.0.1:" + server.getPort() + "/Shopify";
        try (Connection c = DriverManager.getConnection(url, "shop", "secret")) {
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
                assertEquals(1045, e.getErrorCode());
            }
        } finally {
            server.close();
            shop.stop();
        }
    }
}
