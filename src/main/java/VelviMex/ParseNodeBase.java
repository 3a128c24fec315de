package VelviMex;

/**
 * Common base of the parsed-state holders (feed settings, profiles, streams, key trust state).
 */
public class ParseNodeBase
{
  /**
   * Holds no state of its own.
   */
  public ParseNodeBase()
  {
  }
}
