package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/** The engine's row cursors (LIMIT) and its external sort (ORDER BY) through a driver Statement over #TEMP tables. */
public class CursorsTest {
    private static Statement open(String extra, int rows) throws Exception {
        // extra is appended to the connection string, for example ";RowSetBuffer=Disk".
        Statement s = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x" + extra).createStatement();
        for (int i = 0; i < rows; i++)
            s.executeUpdate("INSERT INTO t#TEMP (id, v) VALUES (" + i + ", " + (i * 7919 % rows) % 10 + ")");
        return s;
    }

    private static String ids(ResultSet r) throws SQLException {
        StringBuilder b = new StringBuilder();
        while (r.next())
            b.append(b.length() > 0 ? "," : "").append(r.getString(1));
        return b.toString();
    }

    @Test
    public void limitCursorStopsAtTheLimit() throws Exception {
        Statement s = open("", 6);
        // With no ORDER BY, rows come back in insertion order: OFFSET 2 starts at id 2.
        assertEquals("2,3", ids(s.executeQuery("SELECT id FROM t#TEMP LIMIT 2 OFFSET 2")));
        assertEquals("", ids(s.executeQuery("SELECT id FROM t#TEMP LIMIT 0")));
        ResultSet r = s.executeQuery("SELECT id FROM t#TEMP LIMIT 2");
        assertTrue(r.next());
        assertTrue(r.next());
        // the limited cursor counts only the rows up to the limit
        assertTrue(r.isLast());
        assertFalse(r.next());
    }

    @Test
    public void orderBySortsInChunksStoredOnDisk() throws Exception {
        // 2500 rows: three chunks of the external sort, merged when read
        Statement s = open(";RowSetBuffer=Disk", 2500);
        ResultSet r = s.executeQuery("SELECT v, id FROM t#TEMP ORDER BY v DESC, id");
        int n = 0;
        int lastV = Integer.MAX_VALUE, lastId = -1;
        while (r.next()) {
            int v = r.getInt(1), id = r.getInt(2);
            // Ties on v must come out in ascending id.
            assertTrue(v < lastV || v == lastV && id > lastId);
            lastV = v;
            lastId = id;
            n++;
        }
        assertEquals(2500, n);
        // top rows only, after the offset
        assertEquals("9,9", ids(s.executeQuery("SELECT v FROM t#TEMP ORDER BY v DESC LIMIT 2 OFFSET 100")));
        assertEquals("0,10,20", ids(s.executeQuery("SELECT id FROM t#TEMP ORDER BY v, id LIMIT 3")));
    }
}
