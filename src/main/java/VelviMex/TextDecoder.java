package VelviMex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns the bytes of a text file into a string: the byte order mark, when there is one, names
 * the encoding (UTF-8, UTF-16BE, UTF-16LE) and is dropped; otherwise the bytes are UTF-8.
 */
class TextDecoder
{
  public static String decode(byte[] data)
  {
    Charset cs = StandardCharsets.UTF_8;
    int skip = 0;
    // Bytes are compared unsigned (& 0xFF), since Java bytes are signed and 0xEF would read as
    // -17.
    if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
      skip = 3;
    } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
      cs = StandardCharsets.UTF_16BE;
      skip = 2;
    } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
      cs = StandardCharsets.UTF_16LE;
      skip = 2;
    }
    // With no mark, the whole array is read as UTF-8, and an empty array gives "". Malformed bytes
    // become replacement characters and do not throw.
    return new String(data, skip, data.length - skip, cs);
  }
}
