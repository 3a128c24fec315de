/*
 * Runs statement forms through the JDBC driver against an AdminServer started in process, checking
 * result metadata and rows. Rows are compared as text through EngineRewritersTest.rows, which, as
 * the expected strings show, joins columns with "|" and rows with ";". One connection is opened
 * before the tests and shared by all of them, so a #TEMP table made in one test stays for the
 * others.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static VelviMex.EngineRewritersTest.rows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/** CREATE TABLE #TEMP, SHOW VARIABLES, JDBC escapes and the engine's aggregates through the driver, against the Admin API stand-in. */
public class StatementFormsTest {
    private static AdminServer server;
    private static Connection connection;

    @BeforeClass
    public static void connect() throws Exception {
        // Port 0 picks a free port, and the access token "tok" must match the one sent in the
        // connection URL.
        server = AdminServer.start(0, "tok", null);
        connection = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        connection.close();
        server.stop();
    }

    @Test
    public void createTableMakesATemporaryTableWithItsColumns() throws Exception {
        Statement s = connection.createStatement();
        // CREATE TABLE reports no changed rows.
        assertEquals(0, s.executeUpdate("CREATE TABLE Items#TEMP (Name VARCHAR(50), Qty INT)"));
        ResultSet r = s.executeQuery("SELECT * FROM Items#TEMP");
        assertEquals("Name", r.getMetaData().getColumnName(1));
        // The declared INT column comes back as Types.INTEGER.
        assertEquals(Types.INTEGER, r.getMetaData().getColumnType(2));
        assertEquals("", rows(r));
        s.executeUpdate("INSERT INTO Items#TEMP (Name, Qty) VALUES ('Tote', 3)");
        assertEquals("Tote|3", rows(s.executeQuery("SELECT Name, Qty FROM Items#TEMP")));
    }

    @Test
    public void showVariablesListsWhatSystemVariablesRead() throws Exception {
        Statement s = connection.createStatement();
        // The LIKE pattern keeps only the names that start with version.
        assertEquals("version|GRAPHQL-2026-01", rows(s.executeQuery("SHOW VARIABLES LIKE 'version%'")));
        assertEquals("character_set_connection|utf8;character_set_results|utf8;version|GRAPHQL-2026-01", rows(s.executeQuery("SHOW GLOBAL VARIABLES")));
    }

    @Test
    public void describeListsTheColumnsAsShowColumns() throws Exception {
        String columns = rows(connection.createStatement().executeQuery("DESCRIBE OrderLineItems"));
        // DESCRIBE must give exactly the rows of SHOW COLUMNS for the same table.
        assertEquals(rows(connection.createStatement().executeQuery("SHOW COLUMNS FROM OrderLineItems")), columns);
        assertEquals("Id|varchar(255)|YES|PRI|NULL|", columns.split(";")[0]);
    }

    @Test
    public void escapesAreConvertedUnlessEscapeProcessingIsOff() throws Exception {
        Statement s = connection.createStatement();
        // The {fn}, {ts} and {d} escapes are rewritten into the engine's own syntax before
        // parsing.
        assertEquals("WOOL SWEATER;CANVAS TOTE", rows(s.executeQuery("SELECT {fn UCASE(Title)} FROM Products WHERE CreatedAt > {ts '2024-01-31 00:00:00'}")));
        assertEquals("Canvas Tote", rows(s.executeQuery("SELECT Title FROM Products WHERE CreatedAt > {d '2024-03-01'} {limit 2}")));
        // nativeSQL shows the rewrite: {limit 2} becomes LIMIT 2.
        assertEquals("SELECT Title FROM Products LIMIT 2", connection.nativeSQL("SELECT Title FROM Products {limit 2}"));
        s.setEscapeProcessing(false);
        try {
            // With escape processing off, the braces reach the parser unchanged and fail as a
            // syntax error.
            s.executeQuery("SELECT Title FROM Products {limit 2}");
            fail();
        } catch (SQLSyntaxErrorException e) {
            assertEquals("42000", e.getSQLState());
        }
    }

    @Test
    public void sumOfIntegersIsBigintAndFunctionNamesMatchInAnyCase() throws Exception {
        ResultSet r = connection.createStatement().executeQuery("SELECT sum(InventoryQuantity), stddev(Price) FROM ProductVariants");
        // A sum over integers is typed BIGINT and read back as a Long, not an Integer.
        assertEquals(Types.BIGINT, r.getMetaData().getColumnType(1));
        r.next();
        assertEquals(28L, r.getObject(1));
        // Function names match in lower case, and the standard deviation is compared to two
        // decimals.
        assertEquals(23.80, r.getDouble(2), 0.01);
    }
}
