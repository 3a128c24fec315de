package VelviMex;

/**
 * Error in a template expression, at a (1-based) position of its text.
 */
public class ExpressionException extends Exception {
  /**
   * 1-based: the first character of the text is 1.
   */
  private final int position;

  public ExpressionException(int position, String message) {
    super(message);
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
