/*
 * URL-encodes a parameter value: by default the whole string, or, when the first setting turns
 * encodeAll off, only the keys and values after the first '?', keeping the part before it as it
 * is.
 */
package VelviMex;

import java.util.Vector;

public class QueryStringEncoder extends BaseEncoder implements ParamEncoder {
  @Override
  public String encode (
    String value, String[] settings
  ) throws OperationException {
    boolean encodeAll =
      true;

    if (
      settings != null && settings.length > 0
    ) {
      encodeAll =
        TextUtil.toBoolean (settings[0], encodeAll);
    }

    if (
      encodeAll
    ) {
      return TextUtil.encodeUrl (value);
    }

    int i =
      value.indexOf ("?");

    // Without a '?' the value is returned unchanged; an empty query keeps just the prefix ending
    // in '?'.
    if(
      i <= -1
    ) {
      return value;
    }

    String t =
      value.substring (0, i + 1);

    value =
      value.substring (i + 1);

    if(
      TextUtil.isEmpty (value)
    ) {
      return t + value;
    }

    Vector keys =
      new Vector();

    Vector values =
      new Vector();

    TextUtil.parseQuery (value, keys, values);
    StringBuilder query =
      new StringBuilder();

    for(
      int j = 0; j < keys.size(); ++j
    ) {
      if (
        query.length() > 0
      ) {
        query.append ('&');
      }

      query.append (
        TextUtil.encodeUrl ((String)keys.get (j))
      );

      // Pairs are rejoined with '&', and a key whose value is missing or empty is written without
      // '=', e.g. keys a, b with values "", "2" give "a&b=2".
      if (
        values.size() > j && TextUtil.isEmpty ((String)values.get (j)) == false
      ) {
        query.append ('=').append (
          TextUtil.encodeUrl ((String)values.get (j))
        );
      }
    }

    return t + query.toString();
  }
}
