package VelviMex;

/**
 * Category of an error. The constants name where an error comes from; the nested classes are the
 * details an {@link ErrorChainException} carries about the transport failure behind it.
 */
public class ErrorCategory {
  public static final ErrorCategory CORE = new ErrorCategory("CORE");
  public static final ErrorCategory SQL = new ErrorCategory("SQL");
  public static final ErrorCategory HTTP = new ErrorCategory("HTTP");
  public static final ErrorCategory BULK = new ErrorCategory("BULK");

  private final String name;

  /**
   * Protected, so only subclasses add categories beyond the shared constants.
   */
  protected ErrorCategory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  /** The request timed out. */
  public static class Timeout extends ErrorCategory {
    public Timeout() {
      super("TIMEOUT");
    }
  }

  /** The connection to the server failed. */
  public static class Connection extends ErrorCategory {
    public Connection() {
      super("CONNECTION");
    }
  }

  /** The server's answer broke the protocol. */
  public static class Protocol extends ErrorCategory {
    public Protocol() {
      super("PROTOCOL");
    }
  }

  /** The server reported an error, with its own state, code and detail. */
  public static class Server extends ErrorCategory {
    /**
     * Set after construction; each Server instance carries the details of one failure, unlike the
     * shared constants.
     */
    public String serverState;
    public int serverCode;
    public String serverDetail;

    public Server() {
      super("SERVER");
    }
  }
}
