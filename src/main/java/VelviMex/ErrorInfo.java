package VelviMex;

/**
 * An error as a MySQL error packet carries it: error number, five-character SQL state and message.
 */
class ErrorInfo extends ErrorInfo2
{
  private final String sqlState;

  public ErrorInfo(int errorCode, String sqlState, String message)
  {
    super(errorCode, message);
    this.sqlState = sqlState;
  }

  public int getErrorCode()
  {
    // The error number is stored as the record's code, so getCode and getErrorCode agree.
    return getCode();
  }

  public String getSqlState()
  {
    return sqlState;
  }
}
