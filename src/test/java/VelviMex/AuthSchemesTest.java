package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** The authentication schemes of a connection, against the Admin API stand-in. */
public class AuthSchemesTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String firstTitle(String auth) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;" + auth);
                ResultSet r = c.createStatement().executeQuery("SELECT Title FROM Products LIMIT 1")) {
            r.next();
            return r.getString(1);
        }
    }

    @Test
    public void oauthClientGetsItsTokenWithTheClientCredentials() throws Exception {
        assertEquals("Cotton T-Shirt", firstTitle("AuthScheme=OAuthClient;OAuthClientId=standin-client-id;OAuthClientSecret=standin-client-secret"));
        try {
            firstTitle("AuthScheme=OAuthClient;OAuthClientId=standin-client-id;OAuthClientSecret=wrong");
            fail("a wrong client secret was accepted");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Client credentials are invalid"));
        }
    }

    @Test
    public void appIdAndPasswordGoAsBasicAuthorization() throws Exception {
        assertEquals("Cotton T-Shirt", firstTitle("AppId=app;Password=tok"));
    }
}
