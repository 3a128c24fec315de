package VelviMex;

import static org.junit.Assert.assertEquals;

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
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok");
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

    @Test
    public void insertedRowIsReadBack() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("INSERT INTO Collections (Title) VALUES ('New')"));
            assertEquals("New", rows(s, "SELECT Title FROM Collections WHERE Title = 'New'"));
        }
    }
}
