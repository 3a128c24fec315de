/*
 * Tests the driver's authentication schemes against a local server that is started once for the
 * class and shared by every test. Each test opens connections through DriverManager with a
 * different scheme and reads the first product title. The OAuth test follows the code flow: the
 * failed connect, the redirect that carries the code, the exchange, the saved token, and its
 * refresh after expiry.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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
        // Port 0 lets the system pick a free port, which server.port() reports; "tok" is the token
        // the passing connections present.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each call opens and closes its own connection, so every connection string is tried from
     * scratch.
     */
    private static String firstTitle(String auth) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;" + auth);
                ResultSet r = c.createStatement().executeQuery("SELECT Title FROM Products LIMIT 1")) {
            r.next();
            return r.getString(1);
        }
    }

    @Test
    public void accessTokenGoesInTheHeaderAndAWrongOneGivesTheServersError() throws Exception {
        assertEquals("Cotton T-Shirt", firstTitle("AuthScheme=AccessToken;AccessToken=tok"));
        try {
            firstTitle("AuthScheme=AccessToken;AccessToken=wrong");
            fail("a wrong access token was accepted");
        } catch (SQLException e) {
            // The server's error text has to reach the SQLException message.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid API key or access token"));
        }
    }

    @Test
    public void oauthCodeFromTheAuthorizationUrlIsExchangedKeptAndRefreshed() throws Exception {
        Path kept = Files.createTempDirectory("oauth").resolve("OAuthSettings.txt");
        // The settings file sits in a fresh temporary directory, so each run starts with no saved
        // token.
        String oauth = "AuthScheme=OAuth;InitiateOAuth=GETANDREFRESH;OAuthClientId=standin-client-id;OAuthClientSecret=standin-client-secret;"
            + "Scope=read_products;CallbackURL=http://127.0.0.1:9/back;OAuthSettingsLocation=" + kept;
        String url = null;
        try {
            firstTitle(oauth);
            fail("connected without a token");
        } catch (SQLException e) {
            url = e.getMessage().substring(e.getMessage().indexOf("http://"));
        }
        // Checks the client id, the scope and the URL-encoded CallbackURL in the query string.
        assertTrue(url, url.matches("http://127.0.0.1:\\d+/admin/oauth/authorize\\?client_id=standin-client-id&scope=read_products&redirect_uri=http%3A%2F%2F127.0.0.1%3A9%2Fback"));
        // the test is the user's browser: the shop sends it back to the CallbackURL with the code
        String back = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
            .headers().firstValue("Location").get();
        // The default HttpClient does not follow redirects, so the Location header is on this
        // response; the regex takes the code query parameter from it.
        String code = back.replaceAll(".*[?&]code=([^&]*).*", "$1");
        // Set before the exchange, so the token issued next has a lifetime of 4; the 4000 ms sleep
        // below waits it out.
        server.tokenLifetime(4);
        assertEquals("Cotton T-Shirt", firstTitle(oauth + ";OAuthVerifier=" + code));
        // Kept so the test can later check that the refresh replaced it; (?s) lets .* span the
        // lines of the file.
        String token = Files.readString(kept).replaceAll("(?s).*OAuthAccessToken=(\\S+).*", "$1");
        // the code is used up: the next connection runs on the token kept in the file
        assertEquals("Cotton T-Shirt", firstTitle(oauth));
        Thread.sleep(4000);
        assertEquals("Cotton T-Shirt", firstTitle(oauth));
        // The expired token is gone from the file, so the refresh wrote the new token back.
        assertFalse(Files.readString(kept).contains(token));
    }

    @Test
    public void oauthClientGetsItsTokenWithTheClientCredentials() throws Exception {
        // The client id and secret alone yield a token; no user step is involved.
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
        // No AuthScheme is given; the password is the same "tok" the server accepts.
        assertEquals("Cotton T-Shirt", firstTitle("AppId=app;Password=tok"));
    }

    @Test
    public void storefrontTokenRefusedWithA401IsClearedAndTheReadRetriedOnce() throws Exception {
        // A single connection does both reads, so the second read starts with the storefront token
        // kept from the first.
        try (Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok")) {
            assertEquals("US", countries(c));
            // the shop owner replaces the storefront token the connection keeps
            admin("mutation { storefrontAccessTokenCreate(input: {title: \\\"second\\\"}) { storefrontAccessToken { id } } }");
            admin("mutation { storefrontAccessTokenDelete(input: {id: \\\"gid://shopify/StorefrontAccessToken/8001\\\"}) { deletedStorefrontAccessTokenId } }");
            // This read must still succeed after the kept token is removed on the server.
            assertEquals("US", countries(c));
        }
    }

    private static String countries(Connection c) throws SQLException {
        try (ResultSet r = c.createStatement().executeQuery("SELECT IsoCode FROM LocalizationCountries")) {
            r.next();
            return r.getString(1);
        }
    }

    private static void admin(String query) throws Exception {
        // The query goes inside a JSON string, which is why callers write their inner quotes as
        // \\\".
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/admin/api/2026-01/graphql.json"))
            .header("X-Shopify-Access-Token", "tok").POST(HttpRequest.BodyPublishers.ofString("{\"query\":\"" + query + "\"}")).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // A GraphQL failure comes back in an "errors" field, so its absence shows the mutation
        // went through.
        assertFalse(body, body.contains("\"errors\""));
    }
}
