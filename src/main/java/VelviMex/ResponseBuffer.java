package VelviMex;

/**
 * Component that collects a response while active, in the given mode.
 */
class ResponseBuffer extends ComponentBase
{
  private int mode = 0;
  private boolean active = false;

  public ResponseBuffer(Object events, Object owner)
  {
    super(events, owner);
  }

  /**
   * Stored as given, with no range check.
   */
  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }
}
