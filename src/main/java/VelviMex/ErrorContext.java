package VelviMex;

/**
 * The area a log entry or error belongs to; loggers may enable levels per context.
 */
public class ErrorContext {
  private final String name;

  public ErrorContext(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * A context prints as its name in log text.
   */
  @Override
  public String toString() {
    return name;
  }
}
