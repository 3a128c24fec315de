/*
 * Parse node holding four counters for names, values, types and defaults, exposing only the
 * defaults counter's value.
 */
package VelviMex;

public class ProfileHolder extends ParseNodeBase {
  private Counter names = new Counter();
  private Counter values = new Counter();
  private Counter types = new Counter();
  private Counter defaults = new Counter();

  public ProfileHolder() {
  }

  public String getDefaults() {
    return defaults.getValue();
  }
}
