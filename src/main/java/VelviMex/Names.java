package VelviMex;

import java.util.Hashtable;

/**
 * Static helpers for connection property names and values.
 */
public class Names
{
  /**
   * URL prefix of the driver; parseProperties drops it from the front of a URL.
   */
  public static final String URL_PREFIX = "jdbc:shopify:";

  /**
   * Parses "Name=Value;Name=Value;..." (optionally after the jdbc:shopify: prefix) into a table
   * keyed by the names as written. A value may be enclosed in ' or ", with the quote doubled inside;
   * a later pair replaces an earlier one of the same name; empty pairs are skipped.
   *
   * @throws IllegalArgumentException when a pair has no '=', an empty name or an unclosed quote
   */
  public static Hashtable<String, String> parseProperties(String url)
  {
    Hashtable<String, String> result = new Hashtable<String, String>();
    if (url == null)
      return result;
    String s = url;
    if (s.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length()))
      s = s.substring(URL_PREFIX.length());

    int pos = 0;
    int len = s.length();
    while (pos < len)
    {
      int eq = s.indexOf('=', pos);
      int semi = s.indexOf(';', pos);
      if (semi == -1)
        semi = len;
      if (eq == -1 || eq > semi)
      {
        // a segment without '=' is allowed only when it is blank
        if (s.substring(pos, semi).trim().length() > 0)
          throw new IllegalArgumentException("Invalid connection property '" + s.substring(pos, semi).trim() + "': expected Name=Value.");
        pos = semi + 1;
        continue;
      }
      String key = s.substring(pos, eq).trim();
      if (key.length() == 0)
        throw new IllegalArgumentException("Invalid connection string: a value has no property name.");

      pos = eq + 1;
      while (pos < len && Character.isWhitespace(s.charAt(pos)))
        pos++;
      String value;
      if (pos < len && (s.charAt(pos) == '\'' || s.charAt(pos) == '"'))
      {
        char quote = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (true)
        {
          if (pos >= len)
            throw new IllegalArgumentException("Invalid connection string: the value of " + key + " has no closing quote.");
          char c = s.charAt(pos++);
          if (c == quote)
          {
            if (pos < len && s.charAt(pos) == quote)
            {
              sb.append(quote);
              pos++;
              continue;
            }
            break;
          }
          sb.append(c);
        }
        value = sb.toString();
        semi = s.indexOf(';', pos);
        if (semi == -1)
          semi = len;
        if (s.substring(pos, semi).trim().length() > 0)
          throw new IllegalArgumentException("Invalid connection string: text after the quoted value of " + key + ".");
      }
      else
      {
        semi = s.indexOf(';', pos);
        if (semi == -1)
          semi = len;
        value = s.substring(pos, semi).trim();
      }
      result.put(key, value);
      pos = semi + 1;
    }
    return result;
  }

  /**
   * The value of a connection property, read without regard to case; the property table's default
   * when the connection does not set it.
   */
  /** The HTTP settings of a connection: its Timeout (seconds). */
  public static HttpOptions createHttpOptions(ConnectionSettings settings)
  {
    HttpOptions options = new HttpOptions();
    options.setTimeout(settings.getInt("Timeout", 0));
    return options;
  }

  public static String getSetting(ConnectionSettings settings, String key)
  {
    return settings.getProperty(key);
  }

  /** The name of a comparison operator, as used in keys (e.g. BIGGER_EQUAL). */
  public static String operatorName(Operator operator)
  {
    return operator.name();
  }
}
