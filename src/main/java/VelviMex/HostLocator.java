package VelviMex;

/**
 * Finds the application host the code runs in.
 */
class HostLocator
{
  /**
   * The running host, or null. The driver runs inside a plain JDBC client, which is no
   * application host, so paths are resolved by the caller.
   */
  public static AppHost current()
  {
    // Every caller gets null, so callers must always handle a null host.
    return null;
  }
}
