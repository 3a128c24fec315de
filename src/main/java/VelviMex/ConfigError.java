/*
 * Wraps a message in a ProtocolException whose first argument is empty.
 */
package VelviMex;

public class ConfigError extends ProtocolException {
  public ConfigError(String message) {
    super("", message);
  }
}
