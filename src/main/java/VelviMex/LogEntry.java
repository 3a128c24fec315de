package VelviMex;

/**
 * One prepared log line: its message and the arguments for the {n} placeholders.
 */
public class LogEntry {
  private final String message;
  private final Object[] args;

  public LogEntry(String message, Object... args) {
    this.message = message;
    // The args array is kept, not copied, and formatted only when the text is asked for.
    this.args = args;
  }

  /** The message with its arguments filled in. */
  public String getText() {
    return ErrorInfo2.format(message, args);
  }

  @Override
  public String toString() {
    return getText();
  }
}
