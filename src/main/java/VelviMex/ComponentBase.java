package VelviMex;

import java.util.Hashtable;

/**
 * Base of the components that a public wrapper builds with itself as the events object. The
 * wrapper sets {@link #initializing} while it applies the defaults. Properties are read and set
 * as text through {@link #config(String)}, which hands a parsed {@link ConfigProperty} to
 * {@link #handleProperty(ConfigProperty)}.
 */
public abstract class ComponentBase
{
  public boolean initializing = false;
  protected Object events;
  protected Object owner;
  /** Settings kept by name (lower case) and answered by handleProperty. */
  private final Hashtable<String, String> settings = new Hashtable<String, String>();

  public ComponentBase(Object events, Object owner)
  {
    this.events = events;
    this.owner = owner;
  }

  /**
   * Reads ("Name") or sets ("Name=Value") a property; a set returns an empty string.
   */
  public String config(String text) throws InvalidArgumentException
  {
    return handleProperty(new ConfigProperty(text));
  }

  /** Keeps a setting that handleProperty reads and sets under the same name. */
  protected void setting(String name, Object value)
  {
    // Names are lower-cased both when stored and when looked up, so "Timeout" and "TIMEOUT" share
    // one entry. A null value is kept as "null".
    this.settings.put(name.toLowerCase(), String.valueOf(value));
  }

  /**
   * Subclasses answer the properties they know and pass the rest here: a kept setting is read
   * or replaced, any other name is refused.
   */
  protected String handleProperty(ConfigProperty property) throws InvalidArgumentException
  {
    String key = property.getName().toLowerCase();
    // Only names already kept can be set; a set never adds a new setting.
    if (this.settings.containsKey(key)) {
      if (property.isGetter()) {
        return this.settings.get(key);
      }
      this.settings.put(key, property.getValue());
      return "";
    }
    // Error 101, the same code ConfigProperty uses for a bad value.
    throw new InvalidArgumentException(101, "Unknown property: " + property.getName() + ".");
  }

  public void reset()
  {
    // Subclasses clear their own state in resetState; the kept settings are not touched.
    resetState();
  }

  protected void resetState()
  {
  }

  /**
   * The headers sent on the last transfer; a component that sends none has none.
   */
  protected String getTransferredHeaders()
  {
    return "";
  }

  public void onEvent(int code, String name, String value)
  {
  }

  public void onMessage(int code, String value)
  {
  }

  public void onConfirm(String value, boolean[] answer)
  {
  }
}
