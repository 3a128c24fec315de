/*
 * Sends MySQL-style SHOW, USE and @@variable statements through a plain driver Statement and
 * checks the MySQL-shaped results. The connection points at port 1, where the test starts nothing,
 * so these statements are expected to be answered without a shop.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;

import org.junit.Test;

/** The MySQL-compatible statements through the driver: SHOW, USE and @@variables. */
public class MySqlSurfaceTest {
    @Test
    public void showUseAndSystemVariablesRunThroughTheDriver() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x");
        Statement s = c.createStatement();
        ResultSet r = s.executeQuery("SHOW TABLES");
        // The label follows MySQL's Tables_in_<database> form.
        assertEquals("Tables_in_Shopify", r.getMetaData().getColumnName(1));
        StringBuilder tables = new StringBuilder();
        while (r.next())
            tables.append(r.getString(1)).append(',');
        // Each name is followed by a comma, so the match must end where "Products" ends.
        assertTrue(tables.toString(), tables.indexOf("Products,") >= 0);

        r = s.executeQuery("SHOW DATABASES");
        assertTrue(r.next());
        assertEquals("Shopify", r.getString("Database"));

        r = s.executeQuery("SHOW COLUMNS FROM Products");
        // Six columns, MySQL's SHOW COLUMNS shape; Field, Key and Type are read by name.
        assertEquals(6, r.getMetaData().getColumnCount());
        assertTrue(r.next());
        assertEquals("Id", r.getString("Field"));
        assertEquals("PRI", r.getString("Key"));
        assertEquals("varchar(255)", r.getString("Type"));

        // USE returns an update count of 0 and switches the connection's catalog.
        assertEquals(0, s.executeUpdate("USE Shopify"));
        assertEquals("Shopify", c.getCatalog());

        // A GLOBAL scope prefix is accepted, labels keep the text as written, and an unknown
        // variable yields NULL rather than an error.
        r = s.executeQuery("SELECT @@version, @@GLOBAL.character_set_results, @@no_such_variable");
        assertEquals("@@version", r.getMetaData().getColumnName(1));
        assertTrue(r.next());
        assertEquals("GRAPHQL-2026-01", r.getString(1));
        assertEquals("utf8", r.getString(2));
        assertEquals(null, r.getString(3));

        try {
            s.executeQuery("SHOW NOSUCHKIND");
            fail();
        } catch (SQLSyntaxErrorException e) {
            // 42000 is the SQLSTATE class for syntax errors and access violations.
            assertEquals("42000", e.getSQLState());
        }
    }
}
