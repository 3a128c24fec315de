package VelviMex;

/**
 * Set of boolean flags.
 */
class ConnectionFlags
{
  /**
   * New instances can read and write, and start unlocked and clean.
   */
  public boolean canRead = true;
  public boolean canWrite = true;
  public boolean isLocked = false;
  public boolean isDirty = false;
}
