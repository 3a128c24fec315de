package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * {@link PropertySource} that loads one {@link PropertySource} per key
 * from the configured sources on first use and delegates to it.
 */
public class LazyPropertyMap
  implements PropertySource, Refreshable
{
  private static final Object lock = new Object();
  private Connection2 connection;
  private SourceLoader sourceLoader = new SourceLoader();
  private HashMap<String, String> sources;
  private HashMap<String, PropertySource> loaded = new HashMap<String, PropertySource>();

  public LazyPropertyMap(Connection2 connection, HashMap<String, String> sources)
  {
    this.connection = connection;
    this.sources = sources;
  }

  /**
   * The map is not thread-safe, so it is read only under the lock; the check there also stops two
   * threads from loading the same source twice. The lock is static and so is shared by every
   * instance. An unknown source returns null and is not cached.
   */
  private PropertySource getOrLoad(String source)
    throws Exception
  {
    synchronized (lock)
    {
      if (loaded.containsKey(source))
      {
        return loaded.get(source);
      }

      if (sources.containsKey(source) == false)
      {
        return null;
      }

      PropertySource ps = sourceLoader.load(connection, source, sources.get(source));

      loaded.put(source, ps);

      return ps;
    }
  }

  @Override
  public boolean containsSource(String source)
    throws Exception
  {
    return sources.containsKey(source);
  }

  @Override
  public String getValue(String propertyName)
    throws Exception
  {
    // The property name itself is the source key, so a name missing from the sources yields null
    // here, and the setters and remove do nothing.
    PropertySource ps = getOrLoad(propertyName);
    if (ps != null)
    {
      return ps.getValue(propertyName);
    }
    return null;
  }

  @Override
  public void setValue(String propertyName, String value)
    throws Exception
  {
    PropertySource ps = getOrLoad(propertyName);
    if (ps != null)
    {
      ps.setValue(propertyName, value);
    }
  }

  @Override
  public void setIntValue(String propertyName, int value)
    throws Exception
  {
    PropertySource ps = getOrLoad(propertyName);
    if (ps != null)
    {
      ps.setIntValue(propertyName, value);
    }
  }

  @Override
  public void removeValue(String propertyName)
    throws Exception
  {
    PropertySource ps = getOrLoad(propertyName);
    if (ps != null)
    {
      ps.removeValue(propertyName);
    }
  }

  @Override
  public void closeAll()
    throws Exception
  {
    synchronized (lock)
    {
      // Loaded sources that are not Refreshable stay cached. Removal waits until after the loop so
      // the map is not changed while its keys are enumerated.
      Enumeration keys = StringUtils.keysOf(loaded);
      List<String> playbackRemoved = new ArrayList<String>();

      while (keys.hasMoreElements())
      {
        String source = (String)keys.nextElement();
        PropertySource ps = loaded.get(source);

        if (ps instanceof Refreshable)
        {
          ((Refreshable)ps).closeAll();
          playbackRemoved.add(source);
        }
      }

      for (String toClose : playbackRemoved)
      {
        loaded.remove(toClose);
      }
    }
  }

}
