package VelviMex;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * JDBC driver for the Shopify GraphQL Admin API. URL: jdbc:shopify:Name=Value;Name=Value;... with
 * the property names of the property table, matched without regard to case. Properties given to
 * connect apart from the URL apply where the URL does not set the same name.
 */
public class ShopifyDriver implements Driver
{
  public static final String DRIVER_NAME = "VelviMex Shopify JDBC Driver";
  public static final int MAJOR_VERSION = 1;
  public static final int MINOR_VERSION = 0;

  /**
   * Loading the class registers one instance with DriverManager, so loading it is enough to make
   * the URL usable. If registration fails, class initialisation fails.
   */
  static
  {
    try
    {
      DriverManager.registerDriver(new ShopifyDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException
  {
    // Only the prefix is checked, and case is ignored, so "JDBC:SHOPIFY:" is accepted too. A null
    // URL is refused rather than thrown on.
    return url != null && url.regionMatches(true, 0, Names.URL_PREFIX, 0, Names.URL_PREFIX.length());
  }

  /**
   * The URL's properties, with those of info laid under them.
   */
  private static Hashtable<String, String> properties(String url, Properties info)
  {
    // Names are lowercased as they go in, so lookups ignore case and a URL name replaces an info
    // name that differs from it only in case.
    Hashtable<String, String> result = new Hashtable<String, String>();
    if (info != null)
    {
      for (String name : info.stringPropertyNames())
        result.put(name.toLowerCase(), info.getProperty(name));
    }
    // The URL's properties are added after info's, so they overwrite them.
    Hashtable<String, String> set = Names.parseProperties(url);
    for (String name : set.keySet())
      result.put(name.toLowerCase(), set.get(name));
    return result;
  }

  /**
   * Returns null for a URL of another driver, as DriverManager expects.
   */
  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    try
    {
      StringBuilder full = new StringBuilder(Names.URL_PREFIX);
      Hashtable<String, String> properties = properties(url, info);
      // Each value is quoted and its inner single quotes doubled, so a value holding ; or = stays
      // one value: it's becomes 'it''s'.
      for (String name : properties.keySet())
        full.append(name).append("='").append(properties.get(name).replace("'", "''")).append("';");
      String connectionString = ConnectionStringBuilder.buildConnectionString(full.toString());
      ConnectionSettings settings = new ConnectionSettings(url, connectionString);
      // This runs before the connection object exists. If it fails, connect throws and no
      // connection is returned.
      settings.initiateOAuth();
      return new LicensedConnection(settings);
    }
    catch (SQLException e)
    {
      // An SQLException passes through with its own SQLState. Anything else becomes 08001, unable
      // to establish the connection.
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage(), "08001", e);
    }
  }

  /**
   * The documented rows of the property table, each with the value the URL or info sets, else
   * its default.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    Hashtable<String, String> set;
    try
    {
      set = properties(url, info);
    }
    catch (IllegalArgumentException e)
    {
      // The same 08001 as connect, so both calls report the same properties problem alike.
      throw new SQLException(e.getMessage(), "08001", e);
    }
    ConnectionPropertyProvider provider = ShopifyConnectionProperties14.instance;
    String[] rows = provider.getConnectionProperties();
    Vector<DriverPropertyInfo> result = new Vector<DriverPropertyInfo>();
    // The table is flat, with 19 strings per property. Offsets used: 0 name, 3 default, 4
    // comma-separated choices, 5 description, 8 "true" when listed, 16 "RequiredBasic" when
    // required.
    for (int i = 0; i < rows.length; i += 19)
    {
      if (!"true".equals(rows[i + 8]))
        continue;
      // Keys in set are lowercase, so the table's name is lowercased to match.
      String value = set.get(rows[i].toLowerCase());
      DriverPropertyInfo property = new DriverPropertyInfo(rows[i], value != null ? value : rows[i + 3]);
      property.description = rows[i + 5];
      // An empty choices field gives null, not an array holding one empty string.
      property.choices = rows[i + 4].length() > 0 ? rows[i + 4].split(",") : null;
      property.required = "RequiredBasic".equals(rows[i + 16]);
      result.add(property);
    }
    return result.toArray(new DriverPropertyInfo[0]);
  }

  @Override
  public int getMajorVersion()
  {
    return MAJOR_VERSION;
  }

  @Override
  public int getMinorVersion()
  {
    return MINOR_VERSION;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  /**
   * The driver logs through java.util.logging where Logfile=JAVASYNCLOG://name; the name is the
   * user's, so the one ancestor of all such loggers is the root logger.
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    return Logger.getLogger("");
  }
}
