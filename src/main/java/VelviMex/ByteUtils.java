package VelviMex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Static byte-array and text helpers of the support library. Text is UTF-8 unless a charset is
 * named; Base64 is the standard alphabet.
 */
public class ByteUtils {
  /**
   * One generator is shared by all random ids.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  // ---- text and bytes ----

  public static byte[] toBytes(String s) {
    // These converters turn null into null instead of throwing.
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(String s, String charset) {
    // An unknown charset name throws from Charset.forName.
    return s == null ? null : s.getBytes(Charset.forName(charset));
  }

  public static byte[] encode(String s, Charset charset) {
    // A null charset means UTF-8.
    return s == null ? null : s.getBytes(charset == null ? StandardCharsets.UTF_8 : charset);
  }

  public static String toText(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  public static String toStr(byte[] b) {
    return toText(b);
  }

  public static String asString(byte[] b) {
    return toText(b);
  }

  /** The bytes of text that is signed or verified as it is (UTF-8). */
  public static byte[] decodeText(String s) {
    return toBytes(s);
  }

  public static byte[] toAsciiBytes(String s) {
    return s == null ? null : s.getBytes(StandardCharsets.US_ASCII);
  }

  public static String toAscii(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.US_ASCII);
  }

  /**
   * Encodes bytes with a numbered scheme; scheme 8 is the plain (UTF-8) form, whose bytes stay as
   * they are.
   */
  public static byte[] encodeBytes(int scheme, byte[] data) {
    // Only scheme 8 is accepted; any other number throws error 101.
    if (scheme != 8) {
      throw new InvalidArgumentException(101, "Unsupported encoding scheme: " + scheme);
    }
    return data;
  }

  /** Reverses {@link #encodeBytes(int, byte[])}. */
  public static byte[] decodeBytes(int scheme, byte[] data) {
    // Scheme 8 leaves bytes as they are, so decoding is the same call.
    return encodeBytes(scheme, data);
  }

  // ---- Base64 and PEM ----

  public static byte[] fromBase64(String s) {
    if (s == null) {
      return null;
    }
    try {
      // The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
      // text decodes.
      return Base64.getMimeDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      // Malformed input such as bad padding is reported as error 102.
      throw new InvalidArgumentException(e, 102, "Invalid Base64 data.");
    }
  }

  /** Decodes Base64 bytes (line breaks allowed). */
  public static byte[] decode(byte[] b) throws InvalidArgumentException {
    if (b == null) {
      return null;
    }
    try {
      return Base64.getMimeDecoder().decode(b);
    } catch (IllegalArgumentException e) {
      throw new InvalidArgumentException(e, 102, "Invalid Base64 data.");
    }
  }

  public static String toBase64String(byte[] b) {
    return b == null ? null : Base64.getEncoder().encodeToString(b);
  }

  /** Base64 of the bytes, as ASCII bytes; wrapped in 76-character lines when asked. */
  public static byte[] encodeBase64(byte[] b, boolean wrapLines) {
    if (b == null) {
      return null;
    }
    // The MIME encoder wraps at 76 characters with CRLF and adds no break after the last line.
    return wrapLines ? Base64.getMimeEncoder().encode(b) : Base64.getEncoder().encode(b);
  }

  /** Base64 of a string whose chars are bytes (ISO-8859-1), as ASCII bytes. */
  public static byte[] encodeBase64(String s, boolean wrapLines) {
    // ISO-8859-1 maps chars 0 to 255 to one byte each; higher chars become '?'.
    return s == null ? null : encodeBase64(s.getBytes(StandardCharsets.ISO_8859_1), wrapLines);
  }

  /** The ASCII bytes of Base64 text as a string. */
  public static String formatBase64(byte[] b) {
    return toAscii(b);
  }

  /** The DER bytes as PEM text ("-----BEGIN label-----", 64-character lines, CRLF). */
  public static byte[] toPem(byte[] der, String label) {
    StringBuilder sb = new StringBuilder();
    sb.append("-----BEGIN ").append(label).append("-----\r\n");
    String b64 = Base64.getEncoder().encodeToString(der);
    // 64 characters per line; e.g. 100 Base64 characters give lines of 64 and 36.
    for (int i = 0; i < b64.length(); i += 64) {
      sb.append(b64, i, Math.min(b64.length(), i + 64)).append("\r\n");
    }
    sb.append("-----END ").append(label).append("-----\r\n");
    return toAsciiBytes(sb.toString());
  }

  // ---- arrays ----

  public static byte[] copy(byte[] b) {
    return b == null ? null : b.clone();
  }

  /** Copies the source into the start of the target, as far as both reach. */
  public static void copy(byte[] src, byte[] dst) {
    // Copies the shorter length; extra target bytes keep their values.
    System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
  }

  public static byte[] copyOf(byte[] b, int off, int len) {
    // len is a count from off, not an end index; e.g. off 2, len 3 copies indexes 2 to 4.
    return Arrays.copyOfRange(b, off, off + len);
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    // Arrays.equals: two nulls are equal, a null and an array are not.
    return Arrays.equals(a, b);
  }

  /** SHA-1 of the bytes (a certificate thumbprint). */
  public static byte[] digest(byte[] b) {
    try {
      // SHA-1 always gives 20 bytes.
      return MessageDigest.getInstance("SHA-1").digest(b);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidArgumentException(e, 103, "SHA-1 is not available.");
    }
  }

  /** 16 random bytes as hexadecimal text. */
  public static String randomId() {
    byte[] b = new byte[16];
    RANDOM.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      // Two lowercase hex digits per byte, high nibble first; 16 bytes give 32 characters.
      sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    }
    return sb.toString();
  }

  public static String randomToken() {
    return randomId();
  }

  // ---- strings ----

  public static boolean hasText(String s) {
    // A string of spaces counts as text here, unlike isBlank.
    return s != null && s.length() > 0;
  }

  public static boolean isNullOrEmpty(String s) {
    return !hasText(s);
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** Names compared without regard to case; two nulls are equal. */
  public static boolean equalsIgnoreCase(String a, String b) {
    // null equals only null.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean textEquals(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean matchesIgnoreCase(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static String substring(String s, int from, int to) {
    return s.substring(from, to);
  }

  /** Removes trailing characters that are in the set. */
  public static String trimEnd(String s, char[] chars) {
    int end = s.length();
    // Walks back from the end; e.g. "ab==" with the set {'='} gives "ab".
    while (end > 0 && new String(chars).indexOf(s.charAt(end - 1)) >= 0) {
      end--;
    }
    return s.substring(0, end);
  }

  /** The number in the text; 0 when it is empty or not a number. */
  public static int toInt(String s) {
    try {
      // Surrounding spaces are trimmed first; out-of-range values such as "99999999999" give 0,
      // like non-numbers.
      return s == null ? 0 : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
