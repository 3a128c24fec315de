package VelviMex;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** UNION and sub-queries used as values, through the driver against the Admin API stand-in. */
public class SetAndSubqueryTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes a free port, read back through port(). "tok" is the token the URLs must
        // carry.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private static String rows(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok");
             ResultSet r = c.createStatement().executeQuery(sql)) {
            StringBuilder b = new StringBuilder();
            while (r.next())
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                    b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
            return b.toString();
        }
    }

    @Test
    public void unionRunsEachSideAndDropsRepeatsUnlessAll() throws Exception {
        // the shirts' vendors (Acme, Bagworks) and the collections (Summer, Acme)
        String sides = "SELECT Vendor FROM Products WHERE ProductType = 'Shirts' UNION%s SELECT Title FROM Collections";
        // UNION drops the second Acme. ORDER BY 1 fixes the order by the first column.
        assertEquals("Acme;Bagworks;Summer", rows(String.format(sides, "") + " ORDER BY 1"));
        // UNION ALL keeps both Acme rows: first side's rows, then the second's.
        assertEquals("Acme;Bagworks;Summer;Acme", rows(String.format(sides, " ALL")));
    }

    @Test
    public void subqueriesGiveValues() throws Exception {
        // The sub-query runs once for each product, on that product's Id. Cotton T-Shirt has two
        // variants.
        assertEquals("Cotton T-Shirt|2;Wool Sweater|1;Canvas Tote|1;Linen Shirt|1",
            rows("SELECT Title, (SELECT COUNT(*) FROM ProductVariants v WHERE v.ProductId = p.Id) FROM Products p"));
        // the average of all five prices (36.296): the outer WHERE does not narrow the sub-query's rows
        assertEquals("SW-1;LS-1", rows("SELECT Sku FROM ProductVariants WHERE Title = 'Default Title' AND Price > (SELECT AVG(Price) FROM ProductVariants)"));
        // Only one product has more than one variant.
        assertEquals("Cotton T-Shirt", rows("SELECT Title FROM Products WHERE Id IN (SELECT ProductId FROM ProductVariants GROUP BY ProductId HAVING COUNT(*) > 1)"));
    }
}
