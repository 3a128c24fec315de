package VelviMex;

/**
 * Log that takes prepared entries (see {@link MessageFactory}) under a category, at the level of
 * the query notes (2).
 */
public interface Logger
{
  /**
   * category is an ErrorContext, so LogCategory constants can be passed directly.
   */
  public void log(LogEntry message, ErrorContext category);
}
