package VelviMex;

import java.util.Hashtable;

/**
 * The inner part of a {@link SessionState}: named values kept for the session until it is reset.
 */
class InnerState extends Hashtable<String, Object>
{
  /** Drops every value. */
  public void reset()
  {
    // Drops every value at once; Hashtable takes no null keys or values.
    clear();
  }
}
