package VelviMex;

/**
 * Takes the rows an operation produces, one at a time.
 */
public interface RowReceiver
{
  /**
   * Each call hands over one row; a BaseException from it reaches the caller.
   */
  void addRow(JsonObject row) throws BaseException;
}
