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

    @Test
    public void storefrontExplore() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok;Logfile=/tmp/auth-sf.log;Verbosity=3")) {
            System.out.println("ROW1 " + countries(c));
            java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + server.port() + "/admin/api/2026-01/graphql.json"))
                .header("X-Shopify-Access-Token", "tok").header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"query\":\"mutation { storefrontAccessTokenDelete(input: {id: \\\"gid://shopify/StorefrontAccessToken/8001\\\"}) { deletedStorefrontAccessTokenId } }\"}")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
            System.out.println("DEL " + r.body());
            try { System.out.println("ROW2 " + countries(c)); } catch (SQLException e) { System.out.println("ERR2 " + e.getMessage()); }
            try { System.out.println("ROW3 " + countries(c)); } catch (SQLException e) { System.out.println("ERR3 " + e.getMessage()); }
        }
    }

    private static String countries(Connection c) throws SQLException {
        try (ResultSet r = c.createStatement().executeQuery("SELECT IsoCode FROM LocalizationCountries")) {
            r.next();
            return r.getString(1);
        }
    }
}
