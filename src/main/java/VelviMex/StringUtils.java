package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static string, name and collection helpers shared by the whole driver. Null is accepted
 * everywhere: a null text counts as empty. Names (of tables, columns, functions, settings) are
 * compared without regard to case; only {@link #equalsExact(String, String)} (and the
 * variants given ignoreCase false) is case-sensitive.
 */
public class StringUtils {

  // ---- emptiness and defaults ----

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }

  /** Null, empty, or only white space. */
  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  public static boolean hasText(String s) {
    return !isBlank(s);
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /** The text, with null made empty. */
  public static String normalize(String s) {
    return nullToEmpty(s);
  }

  public static String nullToDefault(String s, String def) {
    return s == null ? def : s;
  }

  public static String defaultString(String s, String def) {
    return nullToDefault(s, def);
  }

  /** The first text unless it is null or empty, else the second. */
  public static String ifEmpty(String s, String def) {
    return isEmpty(s) ? def : s;
  }

  public static String defaultIfEmpty(String s, String def) {
    return ifEmpty(s, def);
  }

  public static String valueOrDefault(String s, String def) {
    return ifEmpty(s, def);
  }

  public static String coalesce(String s, String def) {
    return ifEmpty(s, def);
  }

  public static String firstNonEmpty(String s, String def) {
    return ifEmpty(s, def);
  }

  /** The first text unless it is blank, else the second. */
  public static String firstNonBlank(String s, String def) {
    return isBlank(s) ? def : s;
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  public static String trimToEmpty(String s) {
    return s == null ? "" : s.trim();
  }

  /** Removes trailing white space. */
  public static String trimEnd(String s) {
    if (s == null) {
      return null;
    }
    int end = s.length();
    while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
      end--;
    }
    return s.substring(0, end);
  }

  /** Removes every trailing occurrence of the suffix. */
  public static String trimEnd(String s, String suffix) {
    if (s == null || isEmpty(suffix)) {
      return s;
    }
    while (s.endsWith(suffix)) {
      s = s.substring(0, s.length() - suffix.length());
    }
    return s;
  }

  public static String stripTrailing(String s, String suffix) {
    return trimEnd(s, suffix);
  }

  /** Removes every leading and trailing occurrence of the given text. */
  public static String trimChars(String s, String chars) {
    if (s == null || isEmpty(chars)) {
      return s;
    }
    while (s.startsWith(chars)) {
      s = s.substring(chars.length());
    }
    return trimEnd(s, chars);
  }

  /** Removes every leading occurrence of the character. */
  public static String trimLeading(String s, char c) {
    if (s == null) {
      return null;
    }
    int i = 0;
    while (i < s.length() && s.charAt(i) == c) {
      i++;
    }
    return s.substring(i);
  }

  public static String removeLeadingChar(String s, char c) {
    return trimLeading(s, c);
  }

  /** Removes every occurrence of the character. */
  public static String removeChar(String s, char c) {
    return s == null ? null : s.replace(String.valueOf(c), "");
  }

  // ---- comparison ----

  /** Case-sensitive; two nulls are equal. */
  public static boolean equalsExact(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Case-insensitive; two nulls are equal. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean equalsText(String a, String b, boolean ignoreCase) {
    return ignoreCase ? equalsIgnoreCase(a, b) : equalsExact(a, b);
  }

  /**
   * Whether a is b ignoring case; with within set, whether b occurs anywhere in a ignoring case (the
   * name already says the case is ignored, so the flag asks for the looser match: an error text
   * such as "[INTERNAL_SERVER_ERROR] Internal error." holds the code it is tested for).
   */
  public static boolean equalsIgnoreCase(String a, String b, boolean within) {
    return within ? a != null && b != null && a.toLowerCase().contains(b.toLowerCase()) : equalsIgnoreCase(a, b);
  }

  public static boolean textMatches(String a, String b, boolean ignoreCase) {
    return equalsText(a, b, ignoreCase);
  }

  public static boolean matchesText(String a, String b, boolean ignoreCase) {
    return equalsText(a, b, ignoreCase);
  }

  public static boolean equals(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean isEqual(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean areEqual(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean equalsSafe(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean equal(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean namesEqual(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean isSameName(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean sameName(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean isMatch(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean startsWith(String s, String prefix) {
    return startsWith(s, prefix, false);
  }

  public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
    if (s == null || prefix == null) {
      return false;
    }
    return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  public static boolean endsWith(String s, String suffix) {
    return endsWith(s, suffix, false);
  }

  public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
    if (s == null || suffix == null || suffix.length() > s.length()) {
      return false;
    }
    return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /** Whether the text contains the part (case-sensitive). */
  public static boolean contains(String s, String part) {
    return contains(s, part, false);
  }

  public static boolean contains(String s, String part, boolean ignoreCase) {
    if (s == null || part == null) {
      return false;
    }
    if (!ignoreCase) {
      return s.indexOf(part) >= 0;
    }
    return s.toLowerCase(Locale.ENGLISH).indexOf(part.toLowerCase(Locale.ENGLISH)) >= 0;
  }

  public static boolean containsIgnoreCase(String s, String part, boolean ignoreCase) {
    return contains(s, part, ignoreCase);
  }

  public static boolean containsText(String s, String part, boolean ignoreCase) {
    return contains(s, part, ignoreCase);
  }

  public static boolean includes(String s, String part, boolean ignoreCase) {
    return contains(s, part, ignoreCase);
  }

  public static boolean containsMarker(String s, String marker, boolean ignoreCase) {
    return contains(s, marker, ignoreCase);
  }

  /** Whether a path holds a wildcard step ("*"). */
  /** Whether the text holds a wildcard of a pattern: '*' or '%' (see matches). */
  public static boolean containsWildcard(String s) {
    return s != null && (s.indexOf('*') >= 0 || s.indexOf('%') >= 0);
  }

  /** Whether the array holds the value, compared without regard to case. */
  public static boolean contains(String[] values, String value) {
    return indexOf(values, value) >= 0;
  }

  public static boolean contains(String[] values, String value, boolean ignoreCase) {
    return indexOf(values, value, ignoreCase) >= 0;
  }

  public static boolean contains(Collection<String> values, String value) {
    return contains(values, value, true);
  }

  public static boolean contains(Collection<String> values, String value, boolean ignoreCase) {
    if (values == null) {
      return false;
    }
    for (String v : values) {
      if (equalsText(v, value, ignoreCase)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsIgnoreCase(String[] values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  public static boolean containsValue(String[] values, String value) {
    return contains(values, value, false);
  }

  public static boolean containsValue(String[] values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  public static boolean arrayContains(String[] values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  public static boolean inList(String[] values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  public static boolean matchesAny(String[] values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  public static boolean matches(String[] values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  public static boolean matches(Collection<String> values, String value, boolean ignoreCase) {
    return contains(values, value, ignoreCase);
  }

  /** Whether the value equals (without regard to case) one of the candidates. */
  public static boolean matches(String value, String first, String... more) {
    if (equalsIgnoreCase(value, first)) {
      return true;
    }
    return contains(more, value, true);
  }

  /**
   * Whether the value matches the pattern: a comma-separated list of alternatives, each compared
   * without regard to case, in which '*' and '%' stand for any text and '?' and '_' for one
   * character. A null pattern or value matches nothing.
   */
  public static boolean matches(String pattern, String value) {
    if (pattern == null || value == null) {
      return false;
    }
    for (String alt : pattern.split(",")) {
      if (wildcardMatch(alt.trim(), value, true)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the value matches the pattern (see matches); the pattern comes first. */
  public static boolean matchesPattern(String pattern, String value) {
    return matches(pattern, value);
  }

  /** SQL LIKE: '%' any text, '_' one character; without regard to case. */
  public static boolean like(String pattern, String value) {
    if (pattern == null || value == null) {
      return false;
    }
    return value.toLowerCase(Locale.ENGLISH).matches(toLikePattern(pattern.toLowerCase(Locale.ENGLISH)));
  }

  /** A SQL LIKE pattern ('%', '_') as a Java regular expression. */
  public static String toLikePattern(String like) {
    if (like == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < like.length(); i++) {
      char c = like.charAt(i);
      if (c == '%' || c == '_') {
        if (literal.length() > 0) {
          sb.append(java.util.regex.Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        sb.append(c == '%' ? "(?s).*" : ".");
      } else {
        literal.append(c);
      }
    }
    if (literal.length() > 0) {
      sb.append(java.util.regex.Pattern.quote(literal.toString()));
    }
    return sb.toString();
  }

  static boolean wildcardMatch(String pattern, String value, boolean ignoreCase) {
    if (ignoreCase) {
      pattern = pattern.toLowerCase(Locale.ENGLISH);
      value = value.toLowerCase(Locale.ENGLISH);
    }
    return value.matches(toLikePattern(pattern.replace('*', '%').replace('?', '_')));
  }

  /** Whether the path is the root path or lies under it (without regard to case). */
  public static boolean pathMatches(String path, String root) {
    if (path == null || root == null) {
      return false;
    }
    String p = trimChars(path, "/");
    String r = trimChars(root, "/");
    return p.equalsIgnoreCase(r) || startsWith(p, r + "/", true);
  }

  // ---- case and keys ----

  public static String toLower(String s) {
    return s == null ? null : s.toLowerCase(Locale.ENGLISH);
  }

  public static String toLowerCase(String s) {
    return toLower(s);
  }

  public static String toUpperCase(String s) {
    return s == null ? null : s.toUpperCase(Locale.ENGLISH);
  }

  /** Folds case for comparisons without regard to case. */
  public static String foldCase(String s) {
    return toLower(s);
  }

  /** The key a name is stored under in a case-insensitive table. */
  public static String toKey(String s) {
    return s == null ? null : s.toLowerCase(Locale.ENGLISH);
  }

  public static String normalizeKey(String s) {
    return toKey(s);
  }

  public static String toLookupKey(String s) {
    return toKey(s);
  }

  public static String toCompareKey(String s) {
    return toKey(s);
  }

  /** The name as an identifier: every character other than a letter, digit or '_' becomes '_'. */
  public static String toIdentifier(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    if (sb.length() > 0 && Character.isDigit(sb.charAt(0))) {
      sb.insert(0, '_');
    }
    return sb.toString();
  }

  /** A GraphQL alias for a column name (an identifier whose first letter is lower case). */
  public static String toAlias(String s) {
    String id = toIdentifier(s);
    if (isEmpty(id)) {
      return id;
    }
    return Character.toLowerCase(id.charAt(0)) + id.substring(1);
  }

  // ---- split and join ----

  public static String[] split(String s, String sep) {
    return split(s, false, sep, false);
  }

  /** Splits on the separator and drops empty parts (a path "/a/b" gives "a", "b"). */
  public static String[] split(String s, boolean trim, String sep) {
    return split(s, trim, sep, true);
  }

  /** Splits on the literal separator; parts may be trimmed, and empty parts skipped. */
  public static String[] split(String s, boolean trim, String sep, boolean skipEmpty) {
    if (s == null) {
      return new String[0];
    }
    ArrayList<String> parts = new ArrayList<String>();
    int start = 0;
    while (true) {
      int i = isEmpty(sep) ? -1 : s.indexOf(sep, start);
      String part = i < 0 ? s.substring(start) : s.substring(start, i);
      if (trim) {
        part = part.trim();
      }
      if (!(skipEmpty && part.length() == 0)) {
        parts.add(part);
      }
      if (i < 0) {
        break;
      }
      start = i + sep.length();
    }
    return parts.toArray(new String[0]);
  }

  public static String[] split(String s, boolean trim, char sep, boolean skipEmpty) {
    return split(s, trim, String.valueOf(sep), skipEmpty);
  }

  public static String[] splitBy(String s, String sep) {
    return split(s, sep);
  }

  public static String[] splitPlain(String s, String sep) {
    return split(s, sep);
  }

  public static String[] splitPath(String s, boolean trim, String sep) {
    return split(s, trim, sep, true);
  }

  public static String[] splitPath(String s, boolean trim, String sep, boolean skipEmpty) {
    return split(s, trim, sep, skipEmpty);
  }

  public static String[] tokenize(String s, String sep) {
    return split(s, true, sep, true);
  }

  public static String[] tokenize(String s, boolean trim, String sep, boolean skipEmpty) {
    return split(s, trim, sep, skipEmpty);
  }

  public static String join(String sep, Object... parts) {
    return parts == null ? "" : join(sep, parts, 0, parts.length);
  }

  /** Joins count parts from parts[from] (so (1, length - 1) joins all but the first). */
  public static String join(String sep, Object[] parts, int from, int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = Math.max(0, from); parts != null && i < from + count && i < parts.length; i++) {
      if (sb.length() > 0 || i > Math.max(0, from)) {
        sb.append(sep);
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }

  public static String joinRange(String sep, Object[] parts, int from, int to) {
    return join(sep, parts, from, to - from);
  }

  public static String join(String sep, Collection<?> parts) {
    return parts == null ? "" : join(sep, parts.toArray());
  }

  // ---- numbers and booleans ----

  /** "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false; anything else the default. */
  public static boolean toBoolean(String s, boolean def) {
    if (s == null) {
      return def;
    }
    String v = s.trim();
    if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1")) {
      return true;
    }
    if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0")) {
      return false;
    }
    return def;
  }

  public static boolean parseBoolean(String s, boolean def) {
    return toBoolean(s, def);
  }

  public static String fromBoolean(boolean b) {
    return b ? "true" : "false";
  }

  /** A flag as the text of a property value ("true", "false"). */
  public static String box(boolean b) {
    return String.valueOf(b);
  }

  /** The number in the text; 0 when it is empty or not a number. */
  public static int toInt(String s) {
    return toInt(s, 0);
  }

  public static int toInt(String s, int def) {
    if (s == null) {
      return def;
    }
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static int toIntOr(String s, int def) {
    return toInt(s, def);
  }

  public static int toIntOrDefault(String s, int def) {
    return toInt(s, def);
  }

  public static int parseInt(String s, int def) {
    return toInt(s, def);
  }

  public static int parseIntOrDefault(String s, int def) {
    return toInt(s, def);
  }

  public static int parseInteger(String s) {
    return toInt(s, 0);
  }

  public static boolean isInteger(String s) {
    if (isBlank(s)) {
      return false;
    }
    try {
      Integer.parseInt(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static String fromInt(int i) {
    return Integer.toString(i);
  }

  public static String intToString(int i) {
    return fromInt(i);
  }

  public static String numberToString(Number n) {
    return n == null ? null : n.toString();
  }

  public static String fromString(String s) {
    return s;
  }

  public static String stringValue(Object o) {
    return o == null ? null : o.toString();
  }

  public static String asString(Object o) {
    return stringValue(o);
  }

  public static String toText(Object o) {
    return stringValue(o);
  }

  /** Length of the text in UTF-8 bytes. */
  public static int utf8Length(String s) {
    return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
  }

  public static String format(String format, Object... args) {
    return ErrorInfo2.format(format, args);
  }

  /** Replaces every occurrence of the literal text. */
  public static String replace(String s, String from, String to) {
    if (s == null || isEmpty(from)) {
      return s;
    }
    return s.replace(from, to == null ? "" : to);
  }

  /** Replaces every match of the regular expression. */
  public static String replaceAll(String s, String regex, String to) {
    return s == null ? null : s.replaceAll(regex, to);
  }

  /** Fills the {0} placeholder of the text (e.g. of a path) with the value. */
  public static String substitute(String text, String value) {
    return ErrorInfo2.format(text, value);
  }

  /** A JSON value as text: a quoted string loses its quotes and escapes; others stay as they are. */
  public static String jsonValue(String value) {
    if (value == null || value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
      return value;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 1; i < value.length() - 1; i++) {
      char c = value.charAt(i);
      if (c != '\\' || i + 1 >= value.length() - 1) {
        sb.append(c);
        continue;
      }
      char e = value.charAt(++i);
      switch (e) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          if (i + 4 < value.length() - 1) {
            sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
            i += 4;
            break;
          }
          sb.append(e);
          break;
        default: sb.append(e);
      }
    }
    return sb.toString();
  }

  /** A value taken as it is written. */
  public static String rawValue(String value) {
    return value;
  }

  public static String base64Encode(String s) {
    return s == null ? null : Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  // ---- arrays and collections ----

  /** Index of the value in the array (without regard to case), or -1. */
  public static int indexOf(String[] values, String value) {
    return indexOf(values, value, true);
  }

  static int indexOf(String[] values, String value, boolean ignoreCase) {
    for (int i = 0; values != null && i < values.length; i++) {
      if (equalsText(values[i], value, ignoreCase)) {
        return i;
      }
    }
    return -1;
  }

  public static int indexOfValue(String[] values, String value) {
    return indexOf(values, value);
  }

  public static <T> ArrayList<T> toList(T[] values) {
    return values == null ? null : new ArrayList<T>(Arrays.asList(values));
  }

  public static String[] toArray(Collection<String> values) {
    return values == null ? new String[0] : values.toArray(new String[0]);
  }

  public static <T> void addAll(Collection<T> target, T[] values) {
    if (values != null) {
      target.addAll(Arrays.asList(values));
    }
  }

  public static <T> void addAll(Collection<T> target, Collection<? extends T> values) {
    if (values != null) {
      target.addAll(values);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void putAll(Map target, Map source) {
    if (source != null) {
      target.putAll(source);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> List<T> sort(List<T> list) {
    Collections.sort((List) list);
    return list;
  }

  public static <T> List<T> sort(List<T> list, Comparator<? super T> comparator) {
    Collections.sort(list, comparator);
    return list;
  }

  public static <K> Enumeration<K> keys(Map<K, ?> map) {
    return Collections.enumeration(new ArrayList<K>(map.keySet()));
  }

  @SuppressWarnings("rawtypes")
  public static Enumeration keysOf(Map map) {
    return Collections.enumeration(new ArrayList<Object>(map.keySet()));
  }

  public static <K> Enumeration<K> getKeys(Map<K, ?> map) {
    return keys(map);
  }

  public static <K> Enumeration<K> enumerateKeys(Map<K, ?> map) {
    return keys(map);
  }

  public static <K> Enumeration<K> keyEnumeration(Map<K, ?> map) {
    return keys(map);
  }

  public static <K> Enumeration<K> tableKeys(Map<K, ?> map) {
    return keys(map);
  }

  public static <K> ArrayList<K> keyList(Map<K, ?> map) {
    return new ArrayList<K>(map.keySet());
  }

  /** The keys in their natural order. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <K> KeyOrder<K> sortedKeys(Map<K, ?> map) {
    KeyOrder<K> keys = new KeyOrder<K>(map.keySet());
    Collections.sort((List) keys);
    return keys;
  }

  /** Keys in order, to enumerate once or to iterate. */
  public static class KeyOrder<K> extends ArrayList<K> implements Enumeration<K> {
    private int next;

    KeyOrder(java.util.Collection<K> keys) {
      super(keys);
    }

    public boolean hasMoreElements() {
      return next < size();
    }

    public K nextElement() {
      return get(next++);
    }
  }

  public static <T> Enumeration<T> enumerate(T[] values) {
    return enumerate(Arrays.asList(values));
  }

  public static <T> Enumeration<T> enumerate(Collection<T> values) {
    return Collections.enumeration(values);
  }

  /** A matcher of error messages; each argument is one pattern (see {@link ErrorMessageMatcher}). */
  public static PhraseMatcher phraseMatcher(String[]... patterns) {
    return new PhraseMatcher(patterns);
  }

  public static ErrorMessageMatcher createMatcher(String[][] patterns) {
    return new ErrorMessageMatcher(patterns);
  }

  // ---- errors, system, resources ----

  /** The message of an exception, or its class name when it has none. */
  public static String getMessage(Throwable e) {
    return ErrorInfo2.messageOf(e);
  }

  public static String messageOf(Throwable e) {
    return getMessage(e);
  }

  public static String errorMessage(Throwable e) {
    return getMessage(e);
  }

  public static String getExceptionMessage(Throwable e) {
    return getMessage(e);
  }

  /**
   * The code text of a driver exception: the service's own code (the "exception.code" value of the
   * error chain) when there is one, else the exception's code; "" when it has none.
   */
  public static String getErrorCode(Throwable e) {
    if (e instanceof ErrorChainException) {
      String code = ((ErrorChainException) e).findValue("exception.code");
      if (code != null) {
        return code;
      }
    }
    if (e instanceof BaseException) {
      return nullToEmpty(((BaseException) e).getCode());
    }
    return "";
  }

  /** The exception's class name and message, for a log line. */
  public static String formatException(Throwable e) {
    if (e == null) {
      return "";
    }
    return e.getClass().getName() + ": " + getMessage(e);
  }

  /** The simple class name of an object (e.g. a function), used as its name in errors. */
  public static String nameOf(Object o) {
    return o == null ? null : o.getClass().getSimpleName();
  }

  public static String getOsName() {
    return System.getProperty("os.name", "");
  }

  public static String getSystemProperty(String name, String def) {
    return System.getProperty(name, def);
  }

  public static boolean exists(File f) {
    return f != null && f.exists();
  }

  /** A new random identifier. */
  public static String newGuid() {
    return UUID.randomUUID().toString();
  }

  public static String generateUniqueId() {
    return newGuid();
  }

  /** Copies every value of the source into the target; with overwrite false, names the target holds keep their values. */
  public static void copyValues(ValueMap source, JsonObject target, boolean overwrite) throws ProtocolException {
    if (source == null || target == null) {
      return;
    }
    ValueMap to = (ValueMap) target;
    for (String key : source.getKeys()) {
      if (!overwrite && to.size(key) > 0) {
        continue;
      }
      to.clear(key);
      for (int i = 0; i < source.size(key); i++) {
        to.add(key, source.getAt(key, i));
      }
    }
  }

  /** Copies the parameters of an operation into another's; as {@link #copyValues(ValueMap, JsonObject, boolean)}. */
  public static void copyParameters(ValueMap source, ValueMap target, boolean overwrite) throws ProtocolException {
    copyValues(source, target, overwrite);
  }

  /**
   * Writes a request's error configuration into its record, as ResponseErrorParser reads it:
   * message and code paths, retry paths and values, the retry match function, retry counts and
   * waits, and the encoding of the error messages. Null entries are left out.
   */
  public static void setErrorPaths(JsonObject record, String[] messagePaths, String[] codePaths, String[] retryPaths,
      String[] retryValues, String matchFunction, String[] maxRetries, String[] retryWaitTimes, String encoding)
      throws ProtocolException {
    ValueMap config = (ValueMap) record;
    putValues(config, "errormessagepath", messagePaths);
    putValues(config, "errorcodepath", codePaths);
    putValues(config, "errorretrypath", retryPaths);
    putValues(config, "errorretryvalue", retryValues);
    putValues(config, "errormaxreqretries", maxRetries);
    putValues(config, "errorretrywaittime", retryWaitTimes);
    if (matchFunction != null) {
      config.put("retrymatch", matchFunction);
    }
    if (encoding != null) {
      config.put("errormessageencoding", encoding);
    }
  }

  private static void putValues(ValueMap config, String key, String[] values) throws ProtocolException {
    if (values == null) {
      return;
    }
    config.clear(key);
    for (String value : values) {
      config.add(key, value);
    }
  }

  public static String createUniqueId() {
    return newGuid();
  }

  /** Waits on the object's monitor for the given milliseconds (a plain sleep when it is null). */
  public static void sleep(Object lock, int millis) {
    try {
      if (lock == null) {
        Thread.sleep(millis);
      } else {
        synchronized (lock) {
          lock.wait(millis);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Reads a class-path resource as text in the given charset. */
  public static String readResourceAsString(String path, String charset) throws Exception {
    InputStream in = StringUtils.class.getResourceAsStream(path);
    if (in == null) {
      throw new java.io.FileNotFoundException(path);
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return new String(out.toByteArray(), charset);
    } finally {
      in.close();
    }
  }
}
