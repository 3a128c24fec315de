/*
 * Named log categories, one shared constant per area the driver logs, each handing its name to
 * ErrorContext.
 */
package VelviMex;

/**
 * The log categories the driver writes to.
 */
public class LogCategory extends ErrorContext {
  public static final LogCategory LICENSING = new LogCategory("Licensing");
  public static final LogCategory PROFILE = new LogCategory("Profile");
  public static final LogCategory SCHEMA = new LogCategory("Schema");
  public static final LogCategory BULK_OPERATION = new LogCategory("BulkOperation");
  public static final LogCategory COMMENTS = new LogCategory("Comments");
  public static final LogCategory ERRORS = new LogCategory("Errors");
  public static final LogCategory CONNECTION = new LogCategory("Connection");
  public static final LogCategory QUERY = new LogCategory("Query");

  /**
   * Public, so further categories can be made besides these constants.
   */
  public LogCategory(String name) {
    super(name);
  }
}
