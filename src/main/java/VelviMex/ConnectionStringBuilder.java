/*
 * Builds a connection string from a fixed table of default property values, overlays the
 * properties parsed from the given url, and writes out every entry that ends up non-empty.
 */
package VelviMex;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionStringBuilder {

  /**
   * Returns "key='value'" pairs joined by ";", with every key lowercased and empty or null values
   * left out.
   */
  public static String buildConnectionString(String url) throws Exception {

    StringBuilder sb = new StringBuilder();

    // Keys are lowercased both here and when the parsed properties are merged, so a url key
    // replaces its default whatever its case: SHOPURL and shopurl both overwrite the shopurl
    // entry. Defaults that are the empty string only hold a place. They never appear in the output
    // unless the url supplies a value.
    Hashtable<String, String> map = new Hashtable<String, String>();
    map.put("AccessToken".toLowerCase(), "");
    map.put("AuthScheme".toLowerCase(), "OAuth");
    map.put("AutoCache".toLowerCase(), "False");
    map.put("BatchSize".toLowerCase(), "0");
    map.put("BrowsableSchemas".toLowerCase(), "");
    map.put("BulkPageSize".toLowerCase(), "1000");
    map.put("BulkPollingInterval".toLowerCase(), "10000");
    map.put("BulkTimeout".toLowerCase(), "25");
    map.put("CacheConnection".toLowerCase(), "");
    map.put("CacheDriver".toLowerCase(), "");
    map.put("CacheLocation".toLowerCase(), "%APPDATA%\\Acme\\Shopify Data Provider");
    map.put("CacheMetadata".toLowerCase(), "False");
    map.put("CacheTolerance".toLowerCase(), "600");
    map.put("CallbackURL".toLowerCase(), "");
    map.put("ConnectionLifeTime".toLowerCase(), "0");
    map.put("ConnectOnOpen".toLowerCase(), "False");
    map.put("EnableShopifyPlus".toLowerCase(), "false");
    map.put("FirewallAutoDetect".toLowerCase(), "False");
    map.put("FirewallPassword".toLowerCase(), "");
    map.put("FirewallPort".toLowerCase(), "0");
    map.put("FirewallServer".toLowerCase(), "");
    map.put("FirewallType".toLowerCase(), "NONE");
    map.put("FirewallUser".toLowerCase(), "");
    map.put("IncludeCustomFields".toLowerCase(), "false");
    map.put("InitiateOAuth".toLowerCase(), "OFF");
    map.put("Location".toLowerCase(), "%APPDATA%\\Acme\\Shopify Data Provider\\Schema");
    map.put("Logfile".toLowerCase(), "");
    map.put("LogModules".toLowerCase(), "");
    map.put("MaxLogFileCount".toLowerCase(), "-1");
    map.put("MaxLogFileSize".toLowerCase(), "100MB");
    map.put("MaxPointsPerCall".toLowerCase(), "50");
    map.put("MaxRows".toLowerCase(), "-1");
    map.put("OAuthAccessToken".toLowerCase(), "");
    map.put("OAuthClientId".toLowerCase(), "");
    map.put("OAuthClientSecret".toLowerCase(), "");
    map.put("OAuthExpiresIn".toLowerCase(), "");
    map.put("OAuthRefreshToken".toLowerCase(), "");
    map.put("OAuthSettingsLocation".toLowerCase(), "%APPDATA%\\Acme\\Shopify Data Provider\\OAuthSettings.txt");
    map.put("OAuthTokenTimestamp".toLowerCase(), "");
    map.put("OAuthVerifier".toLowerCase(), "");
    map.put("Offline".toLowerCase(), "False");
    map.put("Other".toLowerCase(), "");
    map.put("Pagesize".toLowerCase(), "-1");
    map.put("PointsBufferSize".toLowerCase(), "0");
    map.put("PoolIdleTimeout".toLowerCase(), "60");
    map.put("PoolMaxSize".toLowerCase(), "100");
    map.put("PoolMinSize".toLowerCase(), "1");
    map.put("PoolWaitTime".toLowerCase(), "60");
    map.put("ProxyAuthScheme".toLowerCase(), "BASIC");
    map.put("ProxyAutoDetect".toLowerCase(), "False");
    map.put("ProxyExceptions".toLowerCase(), "");
    map.put("ProxyPassword".toLowerCase(), "");
    map.put("ProxyPort".toLowerCase(), "80");
    map.put("ProxyServer".toLowerCase(), "");
    map.put("ProxySSLType".toLowerCase(), "AUTO");
    map.put("ProxyUser".toLowerCase(), "");
    map.put("PseudoColumns".toLowerCase(), "");
    map.put("Readonly".toLowerCase(), "false");
    map.put("RTK".toLowerCase(), "");
    map.put("Schema".toLowerCase(), "GRAPHQL-2026-01");
    map.put("Scope".toLowerCase(), "");
    map.put("ShopURL".toLowerCase(), "");
    map.put("ShowAggregate".toLowerCase(), "None");
    map.put("SSLServerCert".toLowerCase(), "");
    map.put("Tables".toLowerCase(), "");
    map.put("Timeout".toLowerCase(), "60");
    map.put("UseAsyncAPI".toLowerCase(), "false");
    map.put("UseBulkAPI".toLowerCase(), "False");
    map.put("UseConnectionPooling".toLowerCase(), "False");
    map.put("UserDefinedViews".toLowerCase(), "");
    map.put("Verbosity".toLowerCase(), "1");
    map.put("Views".toLowerCase(), "");

    // Parsed values overwrite defaults, so a url that sets a property to an empty value drops that
    // property from the result, even when its default was non-empty. If two parsed keys differ
    // only in case, the one the enumeration yields last wins.
    Hashtable<String, String> h = Names.parseProperties(url);
    for (Enumeration<String> e = h.keys(); e.hasMoreElements();) {
      String key = e.nextElement();
      String val = h.get(key);
      map.put(key.toLowerCase(), val);
    }

    // Hashtable enumeration order is not specified, so the order of pairs in the returned string
    // is not fixed and callers should not depend on it.
    for (Enumeration<String> e = map.keys(); e.hasMoreElements();) {
      String key = e.nextElement();
      String val = map.get(key);
      if (null == val)
        continue;
      if (0 == val.length())
        continue;
      if (sb.length() > 0)
        sb.append(";");
      // Single quotes inside a value are doubled so the value can sit inside quotes: a value of
      // a'b is written as key='a''b'.
      sb.append(key).append("='").append(val.replace("'", "''")).append("'");
    }

    return sb.toString();
  }

}
