package VelviMex;

/**
 * The connection as the query code sees it: its settings, read by name without regard to case.
 */
public interface Connection2
{
  /**
   * The value set for the property, else the property table's default, else null.
   */
  public String getProperty(String name);

  /**
   * The value set for the property, or null when the connection string does not set it.
   */
  public String getSetting(String name);

  public boolean getBoolean(String name, boolean defaultValue);

  public int getInt(String name, int defaultValue);

  public long getLong(String name, long defaultValue);
}
