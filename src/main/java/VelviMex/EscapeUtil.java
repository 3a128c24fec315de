package VelviMex;

import java.nio.file.Paths;

class EscapeUtil
{
    /**
     * Puts a backslash before each character found by the scanner; the input is returned unchanged
     * when nothing matches.
     */
    public static String escape(final String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        final CharScanner scanner = new CharScanner(s, CharScanner.ESCAPE_CHARS);
        int start = 0;
        int index;
        StringBuilder sb = null;
        while ((index = scanner.next(start, false)) > -1) {
            if (sb == null) {
                // The builder is created only on the first match, so input without special
                // characters allocates nothing.
                sb = new StringBuilder(s.length() * 2);
            }
            sb.append(s, start, index);
            sb.append('\\').append(scanner.current());
            start = index + 1;
        }
        if (sb != null) {
            sb.append(s, start, s.length());
            return sb.toString();
        }
        return s;
    }
    
    /**
     * Reverses escape; each match is assumed to be a backslash followed by one character.
     */
    public static String unescape(final String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        final CharScanner scanner = new CharScanner(s, CharScanner.UNESCAPE_CHARS);
        int start = 0;
        int index;
        StringBuilder sb = null;
        while ((index = scanner.next(start, true)) > -1) {
            if (sb == null) {
                sb = new StringBuilder(s.length() * 2);
            }
            sb.append(s, start, index);
            sb.append(scanner.current());
            // Skip the backslash and the escaped character.
            start = index + 2;
        }
        if (sb != null) {
            sb.append(s, start, s.length());
            return sb.toString();
        }
        return s;
    }
    
    /**
     * Whether the value's backslashes are escaped (doubled) for display and editing: not on
     * Windows when the value parses as a path, so a Windows path shows as written; in every
     * other case they are.
     */
    public static boolean isBackslashEscaped(final String s) {
        boolean parses;
        try {
            Paths.get(s);
            parses = true;
        }
        catch (Exception ex) {
            parses = false;
        }
        // On Windows a path that parses keeps its backslashes as written; every other value has
        // them escaped.
        if (StringUtils.contains(StringUtils.getOsName(), "Windows") && parses) {
            return false;
        }
        return true;
    }
}
