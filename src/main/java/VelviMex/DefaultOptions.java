package VelviMex;

/**
 * The default options of an {@link EngineSession}; no member of them is read.
 */
class DefaultOptions
{
  /**
   * Nothing to set up; the options have no state.
   */
  public DefaultOptions()
  {
  }
}
