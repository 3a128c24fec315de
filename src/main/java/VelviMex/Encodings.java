package VelviMex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The MySQL character sets the server side knows, with the most bytes one character takes.
 */
public class Encodings {
  /** The charset used for protocol text that names no charset. */
  public static final Charset DEFAULT = StandardCharsets.UTF_8;

  /**
   * Keys are stored in lower case because forName trims and lowercases before the lookup, so a new
   * entry must be added in lower case to be found.
   */
  private static final Hashtable<String, Encodings> BY_NAME = new Hashtable<String, Encodings>();

  static {
    add("utf8mb4", 4);
    add("utf8mb3", 3);
    // utf8 has its own entry with the same width as utf8mb3, so both names resolve.
    add("utf8", 3);
    add("latin1", 1);
    add("ascii", 1);
    add("binary", 1);
    add("cp1250", 1);
    add("cp1251", 1);
    add("cp1252", 1);
    add("latin2", 1);
    add("greek", 1);
    add("hebrew", 1);
    add("ucs2", 2);
    add("utf16", 4);
    add("utf16le", 4);
    add("utf32", 4);
    add("gbk", 2);
    add("gb2312", 2);
    add("gb18030", 4);
    add("big5", 2);
    add("sjis", 2);
    add("cp932", 2);
    add("ujis", 3);
    add("eucjpms", 3);
    add("euckr", 2);
  }

  private final String name;
  private final int maxBytesPerChar;

  private Encodings(String name, int maxBytesPerChar) {
    this.name = name;
    this.maxBytesPerChar = maxBytesPerChar;
  }

  private static void add(String name, int maxBytesPerChar) {
    BY_NAME.put(name, new Encodings(name, maxBytesPerChar));
  }

  /** The MySQL character set of that name (case-insensitive), or null when it is unknown. */
  public static Encodings forName(String name) {
    // Any spelling finds its entry, for example " UTF8MB4 " finds utf8mb4 with 4 bytes; a null
    // name gives null, not an error.
    return name == null ? null : BY_NAME.get(name.trim().toLowerCase());
  }

  public String getName() {
    return name;
  }

  public int getMaxBytesPerChar() {
    return maxBytesPerChar;
  }
}
