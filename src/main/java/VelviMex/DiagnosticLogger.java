/*
 * Contract for level-based logging against an error context, covering entries, formatted messages
 * and throwables, plus a level check and the current level.
 */
package VelviMex;

public interface DiagnosticLogger
{
  public void logEntry(int level, ErrorContext errorContext, LogEntry entry);

  public void logFormatted(int level, ErrorContext errorContext, String message, Object... args);

  public void logThrowable(int integers, ErrorContext contexts, Throwable e);

  public boolean isLoggable(int level, ErrorContext context);

  public int getLevel();
}
