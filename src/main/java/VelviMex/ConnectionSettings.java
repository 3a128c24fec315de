package VelviMex;

import java.util.Enumeration;
import java.util.Hashtable;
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
      properties.put(key.toLowerCase(), parsed.get(key));
    }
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
    getSession();
    return session;
  }

  @Override
  public String getProperty(String name)
  {
    String value = properties.get(name.toLowerCase());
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
    return properties;
  }

  /**
   * The lowercased names of the properties the connection string set.
   */
  public Iterable<String> getPropertyNames()
  {
    return new Vector<String>(properties.keySet());
  }

  @Override
  public void log(int level, LogCategory category, String message, Object... args)
  {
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
   * The API version the connection uses, the Schema property (e.g. "GRAPHQL-2026-01").
   */
  /**
   * AuthScheme=OAuthClient without an OAuthAccessToken: the token is asked for with the client
   * credentials when the connection opens (the OAuthHandler operation), and used from then on.
   */
  public void initiateOAuth() throws BaseException
  {
    if (!"OAuthClient".equalsIgnoreCase(getProperty("AuthScheme")) || !StringUtils.isNullOrEmpty(getProperty("OAuthAccessToken")))
      return;
    OperationContext context = new ExecutionContextFactory().create();
    context.set("connection", this);
    context.set("operationName", "GetOAuthAccessToken");
    new OAuthHandler().execute((ExecutionContext) context);
    properties.put("oauthaccesstoken", context.getResult().get("oauthaccesstoken"));
  }

  /** The JDBC connection opened over these settings, which runs statements on its engine. */
  public BaseConnection getConnection()
  {
    return connection;
  }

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
    if (context == null)
    {
      final Hashtable<String, Object> state = new Hashtable<String, Object>();
      context = (ConnectionContext) java.lang.reflect.Proxy.newProxyInstance(ConnectionContext.class.getClassLoader(),
          new Class<?>[] { ConnectionContext.class }, (proxy, method, args) -> {
            switch (method.getName())
            {
              case "getProperties":
                return state;
              case "isOpen":
                return open;
              case "isClosed":
                return !open;
              case "hashCode":
                return System.identityHashCode(proxy);
              case "equals":
                return proxy == args[0];
              case "toString":
                return "ConnectionContext " + name;
              default:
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
    open = false;
  }
}
