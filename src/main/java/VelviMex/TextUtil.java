package VelviMex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * The shared string helpers (see {@link StringUtils}) plus URL query-string helpers and the texts
 * that OpenPGP packets show.
 */
public class TextUtil extends StringUtils {
  /** URL-encodes the text as UTF-8; spaces become "%20". */
  public static String encodeUrl(String s) {
    if (s == null) {
      return null;
    }
    try {
      // URLEncoder writes a space as '+' and a literal '+' as %2B, so only spaces change here: "a
      // b+c" becomes "a%20b%2Bc".
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      // Every Java runtime supports UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Splits a query string ("a=1&b&c=x%20y") into decoded keys and values; a key without "=" gets
   * an empty value.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void parseQuery(String query, Vector keys, Vector values) {
    // An empty query adds nothing to either vector.
    if (isEmpty(query)) {
      return;
    }
    for (String pair : query.split("&")) {
      // Empty pairs, as in "a=1&&b", are skipped.
      if (pair.length() == 0) {
        continue;
      }
      // The first '=' splits the pair: "a=b=c" gives key "a" and value "b=c". "a" and "a=" both
      // give "".
      int eq = pair.indexOf('=');
      keys.add(decodeUrl(eq < 0 ? pair : pair.substring(0, eq)));
      values.add(eq < 0 ? "" : decodeUrl(pair.substring(eq + 1)));
    }
  }

  /** Decodes URL-encoded text; text that is not validly encoded is kept as it is. */
  static String decodeUrl(String s) {
    try {
      // '+' decodes to a space. A bad escape such as "%zz" throws, and the text is kept as given.
      return URLDecoder.decode(s, "UTF-8");
    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
      return s;
    }
  }

  public static String fromBoolean(boolean value) {
    return value ? "true" : "false";
  }

  public static String fromException(Exception e) {
    return getMessage(e);
  }

  /** Name of an OpenPGP compression algorithm (RFC 4880, 9.3). */
  public static String getCompressionName(byte algorithm) {
    switch (algorithm) {
      case 0:
        return "Uncompressed";
      case 1:
        return "ZIP";
      case 2:
        return "ZLIB";
      case 3:
        return "BZip2";
      default:
        // The byte is signed, so a code above 127 prints negative; (byte) 0xFF shows -1.
        return "Unknown (" + algorithm + ")";
    }
  }

  /** Text of a packet error code. */
  public static String getErrorMessage(int code) {
    switch (code) {
      case 131:
        return "The packet contains no data.";
      default:
        return "Packet error " + code + ".";
    }
  }

  /** Appends the first len bytes as hex, two upper-case digits a byte. */
  public static void appendBytes(byte[] data, int len, TextBuilder text) {
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < len; i++) {
      // & 0xFF keeps negative bytes to two digits, so -1 gives "FF". len must not exceed
      // data.length.
      hex.append(String.format("%02X", data[i] & 0xFF));
    }
    text.append(hex.toString());
  }
}
