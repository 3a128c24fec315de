package VelviMex;

/**
 * Makes the log entries handed to a {@link Logger}.
 */
public class MessageFactory
{
  public static LogEntry create(String message)
  {
    // An entry with no placeholder arguments.
    return new LogEntry(message);
  }
}
