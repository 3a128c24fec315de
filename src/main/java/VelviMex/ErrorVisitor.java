package VelviMex;

/**
 * Receives the parts of an error chain: first the message, then each error, newest first.
 */
public interface ErrorVisitor {
  void visitMessage(String message) throws Exception;

  /**
   * Called once per error of the chain, after visitMessage, newest error first.
   */
  void visitError(String kind, int code, String message, Object source, Object context) throws Exception;
}
