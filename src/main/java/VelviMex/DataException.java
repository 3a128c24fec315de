package VelviMex;

/**
 * An error in reading result or column data, with a numeric code.
 */
class DataException extends Exception
{
  private final int code;

  /**
   * The code is kept alongside the message for callers to read with getCode.
   */
  public DataException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }
}
