package VelviMex;

/**
 * Makes {@link ProtocolException}s from a code (the source of the error) and a message format.
 */
public class ProtocolErrors {
  /**
   * args fill the format; the code is passed to the exception unchanged.
   */
  public static ProtocolException create(String code, String format, Object[] args) {
    return new ProtocolException(code, ErrorInfo2.format(format, args));
  }
}
