package VelviMex;

import java.util.Hashtable;

/**
 * Settings that replace those of a {@link SessionSettings} in a derived copy.
 */
class SettingsOverrides
{
  private final Hashtable<String, String> values;

  /** @param values the settings by name; null for none */
  public SettingsOverrides(Hashtable<String, String> values)
  {
    // Null becomes an empty table, so getValues never returns null. A table that is given is kept,
    // not copied, so later changes to it show through.
    this.values = values == null ? new Hashtable<String, String>() : values;
  }

  public Hashtable<String, String> getValues()
  {
    return values;
  }
}
