/*
 * Exercises the driver's logging connection properties by opening a connection, running one query
 * that must throw, closing, and then reading what reached the log target. connectAndQuery produces
 * the connection, query and close lines. Each test then reads a temporary file or collects
 * java.util.logging records. The tests check filtering by Verbosity and LogModules, size-based
 * rollover with MaxLogFileSize and MaxLogFileCount, the JAVASYNCLOG target, and a licensing error
 * logged when a statement is created.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggingTest {
    /**
     * The URL ends in a semicolon so that extra properties can be appended directly. The test
     * starts no server on that port, so the query is expected to fail.
     */
    private static final String URL = "jdbc:shopify:ShopURL=http://127.0.0.1:8080/;AccessToken=abc;";

    /** Connects with the extra properties, runs one query and closes; the query's error is expected. */
    private static void connectAndQuery(String properties) throws Exception {
        Connection c = DriverManager.getConnection(URL + properties);
        Statement st = c.createStatement();
        try {
            st.execute("SELECT Id FROM Products");
            // fail throws an AssertionError, which is not an SQLException, so a query that
            // succeeds escapes the catch and fails the test.
            fail("the query ran");
        } catch (SQLException expected) {
        }
        // Close runs only after the expected failure; the "Connection closed." line that the first
        // test checks comes from this call.
        c.close();
    }

    private static String logOf(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logfileTakesLinesUpToTheVerbosityOfTheModulesListed() throws Exception {
        File all = File.createTempFile("velvimex", ".log");
        File queries = File.createTempFile("velvimex", ".log");
        // Verbosity 1 with no LogModules takes every module at level 1. Opened, failed and closed
        // lines appear, but "Executing query" needs level 2.
        connectAndQuery("Logfile=" + all + ";Verbosity=1");
        // The module list is quoted so its inner semicolon is not read as a property separator.
        // The lower-case 'query' still yields [Query] lines, as the assertions below expect.
        connectAndQuery("Logfile=" + queries + ";Verbosity=2;LogModules='Licensing; query'");

        String log = logOf(all);
        assertTrue(log, log.contains("[Connection] Connection opened: ShopURL=http://127.0.0.1:8080/"));
        assertTrue(log, log.contains("[Query] Query failed: ["));
        assertTrue(log, log.contains("[Connection] Connection closed."));
        assertFalse(log, log.contains("Executing query"));

        log = logOf(queries);
        assertTrue(log, log.contains("[Query] Executing query: SELECT Id FROM Products"));
        assertTrue(log, log.contains("[Licensing] "));
        // Connection is not in the module list, so none of its lines appear even at Verbosity 2.
        assertFalse(log, log.contains("[Connection]"));
        all.delete();
        queries.delete();
    }

    @Test
    public void aFullLogfileIsRenamedAndOnlyMaxLogFileCountFilesAreKept() throws Exception {
        File dir = Files.createTempDirectory("velvimex").toFile();
        // A 150-byte limit is small enough that one connection fills the file and forces a rename.
        // With a count of 2, the test expects only the current file and one renamed file to
        // remain.
        connectAndQuery("Logfile=" + new File(dir, "x.log") + ";Verbosity=2;MaxLogFileSize=150;MaxLogFileCount=2");
        String[] files = dir.list();
        assertEquals(2, files.length);
        // The unrenamed x.log is the file being written, so it ends with the last line logged.
        assertTrue(logOf(new File(dir, "x.log")).endsWith("[Connection] Connection closed." + System.lineSeparator()));
        for (String name : files) {
            // A renamed file inserts an underscore-separated 8, 6 and 3 digit suffix before
            // ".log", for example x_12345678_123456_123.log.
            assertTrue(name, name.matches("x(_\\d{8}_\\d{6}_\\d{3})?\\.log"));
            new File(dir, name).delete();
        }
        dir.delete();
    }

    @Test
    public void javaSyncLogHandsTheLinesToJavaUtilLogging() throws Exception {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger("VelviMexLoggingTest");
        // Without parent handlers the records do not also go to the console. Level.ALL keeps
        // CONFIG records, which the default INFO level inherited from the root logger would drop.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        });
        connectAndQuery("Logfile=JAVASYNCLOG://VelviMexLoggingTest;Verbosity=2;LogModules='Connection;Query'");

        assertEquals(Level.INFO, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().startsWith("[Connection] Connection opened"));
        // A level-2 line ("Executing query") arrives as CONFIG, while the level-1 opening line
        // above arrives as INFO.
        assertEquals(Level.CONFIG, records.get(1).getLevel());
        assertEquals("[Query] Executing query: SELECT Id FROM Products", records.get(1).getMessage());
        // One open, query and close with both modules listed is expected to give exactly four
        // records.
        assertEquals(4, records.size());
    }

    @Test
    public void failedLicenceValidationIsLoggedUnderLicensing() throws Exception {
        File file = File.createTempFile("velvimex", ".log");
        Connection c = DriverManager.getConnection(URL + "Logfile=" + file + ";Verbosity=1;LogModules=Licensing");
        // Only a statement is created; no query runs, yet the licence check is expected to have
        // written its line by now.
        c.createStatement();
        String log = logOf(file);
        // The line carries a tab-separated 0 field before the module tag.
        assertTrue(log, log.contains("\t0\t[Licensing] Error validating license: "));
        // Licensing is the only module listed, so the connection-opened line is absent and exactly
        // one line remains.
        assertEquals(log, 1, log.split("\n").length);
        file.delete();
    }
}
