package VelviMex;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.Test;

public class GenericSqlExceptionTest {

    @Test
    public void showsTheSqlStateWhenSetElseTheErrorCode() {
        GenericSqlException e = new GenericSqlException();
        e.errorCode = 42;
        assertEquals("Class 42 error: null", e.toString());
        e.sqlState = "HY000";
        assertEquals("SQLState HY000: null", e.toString());
        SQLException sql = e.toSqlException();
        assertEquals("HY000", sql.getSQLState());
        assertEquals(42, sql.getErrorCode());
    }
}
