package VelviMex;

/**
 * A table schema or its extra information that cannot be read.
 */
public class SchemaException extends Exception {
  /**
   * Only a message is kept; no cause is attached.
   */
  public SchemaException(String message) {
    super(message);
  }
}
