package VelviMex;

import java.sql.SQLException;

/**
 * Base exception carrying an SQL state and an error code.
 */
public abstract class BaseSqlException extends CoreException
{
    protected int errorCode;
    protected String sqlState;

    /**
     * Get the SQL state.
     * 
     * @return The SQL state
     */
    public String getSqlState()
    {
        return sqlState;
    }

    /**
     * Convert to SQLException.
     * @return a nested SQLException.
     */
    public abstract SQLException toSqlException();

    @Override
    public String toString()
    {
        // Shows the SQL state when one is set, otherwise the error code.
        if(!StringHelper.isEmpty(sqlState))
            return "SQLState " + sqlState + ": " + getMessage();
        else
            return "Class " + errorCode + " error: " + getMessage();
    }
}
