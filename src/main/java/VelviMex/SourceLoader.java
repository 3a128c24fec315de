package VelviMex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Opens the property source a spec names. A spec is the path of a properties file; a relative
 * path is resolved under the connection's Location property when it is set. The file is read on
 * first use, written back on every change, and read again after closeAll.
 */
class SourceLoader
{
  public SourceLoader()
  {
  }

  public PropertySource load(Connection2 connection, String source, String spec) throws Exception
  {
    File file = new File(spec);
    String location = connection == null ? null : connection.getProperty("Location");
    // A relative spec is resolved under Location only when Location is non-empty; otherwise it is
    // relative to the working directory.
    if (!file.isAbsolute() && location != null && location.length() > 0) {
      file = new File(location, spec);
    }
    // The file is not read here but on first access; source is the name containsSource matches.
    return new FileSource(source, file);
  }

  private static class FileSource implements PropertySource, Refreshable
  {
    private final String name;
    private final File file;
    private Properties values = null;

    FileSource(String name, File file)
    {
      this.name = name;
      this.file = file;
    }

    private synchronized Properties values() throws Exception
    {
      if (values == null)
      {
        values = new Properties();
        // A missing file gives no values; the first change creates it.
        if (file.exists())
        {
          try (InputStream in = new FileInputStream(file)) {
            values.load(in);
          }
        }
      }
      return values;
    }

    private synchronized void save() throws Exception
    {
      // Every change rewrites the whole file from the values in memory.
      try (OutputStream out = new FileOutputStream(file)) {
        values.store(out, null);
      }
    }

    public boolean containsSource(String source) throws Exception
    {
      return name.equals(source);
    }

    public String getValue(String propertyName) throws Exception
    {
      return values().getProperty(propertyName);
    }

    public void setValue(String propertyName, String value) throws Exception
    {
      // values() loads the file before the change, so the other values in the file are kept when
      // it is saved.
      values().setProperty(propertyName, value);
      save();
    }

    public void setIntValue(String propertyName, int value) throws Exception
    {
      setValue(propertyName, String.valueOf(value));
    }

    public void removeValue(String propertyName) throws Exception
    {
      values().remove(propertyName);
      save();
    }

    public synchronized void closeAll() throws Exception
    {
      // With the values dropped, the next access reads the file again.
      values = null;
    }
  }
}
