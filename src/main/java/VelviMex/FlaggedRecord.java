package VelviMex;

/**
 * A record with a flag that marks it as handled (a result row that has been completed).
 */
class FlaggedRecord extends JsonRecord
{
  /**
   * Starts false, so a new record is not handled.
   */
  private boolean flag;

  public void setFlag(boolean flag)
  {
    this.flag = flag;
  }

  public boolean isFlagged()
  {
    return flag;
  }
}
