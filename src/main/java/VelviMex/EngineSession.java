package VelviMex;

/**
 * An engine session that a {@link LazyEngineProvider} opens once and hands out: it keeps the
 * configuration, the options, the owner and the log it was opened with.
 */
class EngineSession implements Session
{
  /**
   * The fields are only stored; this class reads none of them.
   */
  private final EngineConfig config;
  private final DefaultOptions options;
  private final Object owner;
  private final Logger2 log;

  public EngineSession(EngineConfig config, DefaultOptions options, Object owner, Logger2 log)
  {
    this.config = config;
    this.options = options;
    this.owner = owner;
    this.log = log;
  }
}
