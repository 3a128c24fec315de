package VelviMex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings of one connection, parsed from a "name=value;name=value" connection string. Names
 * are matched without regard to case; a property the string does not set reads as the default of
 * the property table.
 */
public class ConnectionSettings implements ShopifySettings
{
  /**
   * Row limit that LicensedConnection sets for trial keys; -1 means no limit.
   */
  public int trialRowsLimit = -1;

  /**
   * The log of the connection, set up from its Logfile and Verbosity properties; null while the
   * connection writes no log.
   */
  protected DiagnosticLogger logger;

  private final String name;
  private final Hashtable<String, String> properties = new Hashtable<String, String>();
  private boolean open = true;
  private ConnectionContext context;

  /** The JDBC connection opened over these settings; set when it opens. */
  BaseConnection connection;

  /**
   * @param name the profile name or URL the settings were opened under
   * @param connectionString "name=value;..." pairs; a value may be quoted with ' or "
   */
  public ConnectionSettings(String name, String connectionString) throws Exception
  {
    this.name = name;
    Hashtable<String, String> parsed = Names.parseProperties(connectionString);
    for (Enumeration<String> e = parsed.keys(); e.hasMoreElements();)
    {
      String key = e.nextElement();
      // Keys are lower-cased once here, which lets every lookup match without regard to case. When
      // two keys differ only in case, the one enumerated last wins.
      properties.put(key.toLowerCase(), parsed.get(key));
    }
    // This must be the last step, because the logger reads Logfile and the other log properties
    // through getProperty.
    logger = ConnectionLogger.open(this);
  }

  /**
   * The data session over the temporary tables of the connection (set by the connection that
   * owns them); one of its own until then.
   */
  TableSession session;

  @Override
  public DataSession getSession()
  {
    // Built on first use over new temporary tables. A session assigned to the field later replaces
    // it.
    if (session == null)
      session = new TableSession(new TemporaryTables());
    return session;
  }

  /** Where the result rows of a mutation go: the data session (its table LastResultInfo). */
  public DataSession getTarget()
  {
    return getSession();
  }

  @Override
  public RowWriter getRowWriter()
  {
    // Makes sure session is set; the session serves as the row writer.
    getSession();
    return session;
  }

  @Override
  public String getProperty(String name)
  {
    String value = properties.get(name.toLowerCase());
    // A property missing from the connection string falls back to the table default. So
    // getProperty can give a value where getSetting gives null.
    if (value == null)
      value = DataConnection.defaultSetting(name);
    return value;
  }

  @Override
  public String getSetting(String name)
  {
    return properties.get(name.toLowerCase());
  }

  @Override
  public boolean getBoolean(String name, boolean defaultValue)
  {
    String value = getProperty(name);
    // Empty or unset gives defaultValue. Any other text except "true" (trimmed, any case) is
    // false.
    if (StringUtils.isNullOrEmpty(value))
      return defaultValue;
    return "true".equalsIgnoreCase(value.trim());
  }

  @Override
  public int getInt(String name, int defaultValue)
  {
    String value = getProperty(name);
    if (StringUtils.isNullOrEmpty(value))
      return defaultValue;
    // A non-numeric value throws NumberFormatException; the default applies only when the value is
    // empty or unset.
    return Integer.parseInt(value.trim());
  }

  @Override
  public long getLong(String name, long defaultValue)
  {
    String value = getProperty(name);
    if (StringUtils.isNullOrEmpty(value))
      return defaultValue;
    return Long.parseLong(value.trim());
  }

  @Override
  public Hashtable<String, String> getProperties()
  {
    // The live table with lower-case keys. Changes made through it are seen by getProperty.
    return properties;
  }

  /**
   * The lowercased names of the properties the connection string set.
   */
  public Iterable<String> getPropertyNames()
  {
    // A copy: later changes to the properties do not show in it.
    return new Vector<String>(properties.keySet());
  }

  @Override
  public void log(int level, LogCategory category, String message, Object... args)
  {
    // Nothing is formatted while no logger is set or the level is above Verbosity.
    if (logger != null && logger.isLoggable(level, category))
      logger.logFormatted(level, category, message, args);
  }

  public DiagnosticLogger getLogger()
  {
    return logger;
  }

  public String getName()
  {
    return name;
  }

  /**
   * AuthScheme=OAuthClient without an OAuthAccessToken: the token is asked for with the client
   * credentials when the connection opens (the OAuthHandler operation), and used from then on.
   * AuthScheme=OAuth with InitiateOAuth REFRESH or GETANDREFRESH: the values kept in
   * OAuthSettingsLocation fill the OAuth properties the connection string leaves empty; a token
   * older than OAuthExpiresIn seconds (from OAuthTokenTimestamp) is refreshed with the refresh
   * token; with GETANDREFRESH and no token, the OAuthVerifier (the code the authorization URL sends
   * the browser back to CallbackURL with) is exchanged for one, and without a verifier the error
   * gives the authorization URL to open. A token got or refreshed is kept in the file.
   */
  public void initiateOAuth() throws BaseException
  {
    String initiate = getProperty("InitiateOAuth");
    String operation = null;
    // getProperty falls back to defaults, so a default InitiateOAuth other than OFF also enters
    // this branch.
    if ("OAuth".equalsIgnoreCase(getProperty("AuthScheme")) && !StringUtils.isNullOrEmpty(initiate) && !"OFF".equalsIgnoreCase(initiate))
    {
      Properties stored = new Properties();
      // A missing or unreadable file counts as an empty one.
      try (java.io.Reader in = Files.newBufferedReader(oauthSettingsFile()))
      {
        stored.load(in);
      }
      catch (IOException e)
      {
        // no token kept yet
      }
      // Values from the connection string win. Kept values fill only properties it leaves unset or
      // empty.
      for (String key : stored.stringPropertyNames())
        if (StringUtils.isNullOrEmpty(properties.get(key.toLowerCase())))
          properties.put(key.toLowerCase(), stored.getProperty(key));
      // With no token and REFRESH, nothing is requested. With a token and a refresh token, it is
      // renewed once OAuthTokenTimestamp (ms) + 1000 * OAuthExpiresIn (s) is reached: a timestamp
      // of 1,000,000 with 3600 expires at 4,600,000. A missing timestamp counts as 0, so the token
      // is renewed at once.
      if (StringUtils.isNullOrEmpty(getProperty("OAuthAccessToken")))
      {
        // Without a token or a verifier the connection cannot go on, and the error carries the
        // authorization URL.
        if ("GETANDREFRESH".equalsIgnoreCase(initiate) && StringUtils.isNullOrEmpty(getProperty("OAuthVerifier")))
          throw ErrorFactory2.error("To get an OAuth access token, open this authorization URL in a browser, then connect with OAuthVerifier set to the code it returns: {0}",
              runOAuth("GetOAuthAuthorizationUrl").get("url"));
        if ("GETANDREFRESH".equalsIgnoreCase(initiate))
          operation = "GetOAuthAccessToken";
      }
      else if (!StringUtils.isNullOrEmpty(getProperty("OAuthRefreshToken")) && !StringUtils.isNullOrEmpty(getProperty("OAuthExpiresIn"))
          && getLong("OAuthTokenTimestamp", 0) + 1000 * getLong("OAuthExpiresIn", 0) <= System.currentTimeMillis())
        operation = "RefreshOAuthAccessToken";
    }
    else if ("OAuthClient".equalsIgnoreCase(getProperty("AuthScheme")) && StringUtils.isNullOrEmpty(getProperty("OAuthAccessToken")))
    {
      // For OAuthClient the token is fetched whenever none is set, and kept only in memory; no
      // file is written.
      properties.put("oauthaccesstoken", runOAuth("GetOAuthAccessToken").get("oauthaccesstoken"));
      return;
    }
    // Nothing was requested, so no file is written.
    if (operation == null)
      return;
    ValueMap result = runOAuth(operation);
    Properties kept = new Properties();
    kept.setProperty("OAuthAccessToken", result.get("oauthaccesstoken"));
    // A missing refresh token or expiry is kept as empty text, since Properties refuses null
    // values.
    kept.setProperty("OAuthRefreshToken", StringUtils.nullToEmpty(result.get("oauthrefreshtoken")));
    kept.setProperty("OAuthExpiresIn", StringUtils.nullToEmpty(result.get("expiresin")));
    // The time of this response in milliseconds, which the expiry check reads on later opens.
    kept.setProperty("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
    // The new values take effect at once, under lower-case keys.
    for (String key : kept.stringPropertyNames())
      properties.put(key.toLowerCase(), kept.getProperty(key));
    try
    {
      Path file = oauthSettingsFile();
      if (file.getParent() != null)
        Files.createDirectories(file.getParent());
      // The file is rewritten with only these four values; anything else kept in it before is
      // lost.
      try (java.io.Writer out = Files.newBufferedWriter(file))
      {
        kept.store(out, "OAuth values kept by the driver");
      }
    }
    catch (IOException e)
    {
      // A write failure fails the call even though the new token is already set in memory.
      throw ErrorFactory2.error("The OAuth values could not be saved to {0}: {1}", getProperty("OAuthSettingsLocation"), e.getMessage());
    }
  }

  /** Runs an operation of OAuthHandler for this connection and gives its output row. */
  private ValueMap runOAuth(String operation) throws BaseException
  {
    OperationContext context = new ExecutionContextFactory().create();
    // OAuthHandler receives this connection and the operation name through the context.
    context.set("connection", this);
    context.set("operationName", operation);
    new OAuthHandler().execute((ExecutionContext) context);
    return context.getResult();
  }

  /** OAuthSettingsLocation, with %APPDATA% standing for the user's application data folder. */
  private Path oauthSettingsFile()
  {
    // When APPDATA is not set, the user's home folder takes its place.
    String appData = StringUtils.coalesce(System.getenv("APPDATA"), System.getProperty("user.home"));
    // Only %APPDATA% written in upper case is replaced.
    String location = getProperty("OAuthSettingsLocation").replace("%APPDATA%", appData);
    // Where '/' is the separator, backslashes become slashes: with home "/home/u",
    // "%APPDATA%\x\y.txt" becomes "/home/u/x/y.txt".
    return Paths.get(File.separatorChar == '/' ? location.replace('\\', '/') : location);
  }

  /** The JDBC connection opened over these settings, which runs statements on its engine. */
  public BaseConnection getConnection()
  {
    return connection;
  }

  /**
   * The API version the connection uses, the Schema property (e.g. "GRAPHQL-2026-01").
   */
  public String getVersion()
  {
    return getProperty("Schema");
  }

  /**
   * The engine-side state of the connection. The driver serves its property store
   * (getProperties: values kept for the life of the connection, such as the storefront token and
   * the app installation details) and isOpen/isClosed; the other parts are not built.
   */
  public synchronized ConnectionContext getContext()
  {
    // Synchronized, so that concurrent callers all get the same proxy.
    if (context == null)
    {
      // One state table for the life of these settings; getProperties always returns this same
      // table.
      final Hashtable<String, Object> state = new Hashtable<String, Object>();
      context = (ConnectionContext) java.lang.reflect.Proxy.newProxyInstance(ConnectionContext.class.getClassLoader(),
          new Class<?>[] { ConnectionContext.class }, (proxy, method, args) -> {
            switch (method.getName())
            {
              case "getProperties":
                return state;
              case "isOpen":
                // open is read at call time, so close() shows through the context too.
                return open;
              case "isClosed":
                return !open;
              case "hashCode":
                // Identity hash and identity equality, since the handler must answer Object
                // methods itself.
                return System.identityHashCode(proxy);
              case "equals":
                return proxy == args[0];
              case "toString":
                return "ConnectionContext " + name;
              default:
                // Any other ConnectionContext method throws.
                throw new UnsupportedOperationException("ConnectionContext." + method.getName());
            }
          });
    }
    return context;
  }

  public boolean isOpen()
  {
    return open;
  }

  public void close()
  {
    // Only the flag changes; the logger, session and connection are left as they are.
    open = false;
  }
}
