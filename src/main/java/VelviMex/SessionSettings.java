package VelviMex;

import java.util.Hashtable;

/**
 * The settings a session context runs with, by lowercased name. A derived copy takes overrides
 * without changing the settings it was made from.
 */
class SessionSettings
{
  private final Hashtable<String, String> values = new Hashtable<String, String>();

  public String get(String name)
  {
    // Names are lowercased on both set and get, so "Timeout" and "timeout" are one setting.
    return values.get(name.toLowerCase());
  }

  public void set(String name, String value)
  {
    values.put(name.toLowerCase(), value);
  }

  /** A copy of these settings with each set of overrides that is given applied in turn. */
  public SessionSettings derive(SettingsOverrides overrides, SettingsOverrides second, SettingsOverrides third, SettingsOverrides fourth)
  {
    SessionSettings copy = new SessionSettings();
    // The copy starts with every value of this object, so overrides can replace a setting but
    // never remove one.
    copy.values.putAll(values);
    // Null sets are skipped. A name given in several sets keeps the value from the last of them.
    for (SettingsOverrides o : new SettingsOverrides[] { overrides, second, third, fourth })
    {
      if (o != null)
      {
        for (String name : o.getValues().keySet())
        {
          copy.set(name, o.getValues().get(name));
        }
      }
    }
    return copy;
  }
}
