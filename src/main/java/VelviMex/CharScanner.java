package VelviMex;

/**
 * Finds, from a start index on, the next character of a text that belongs to a set. In escaped mode it
 * finds a backslash followed by a character of the set instead, and current() is the character after
 * the backslash.
 */
class CharScanner {

    /** Characters that EscapeUtil.escape puts a backslash before. */
    public static final String ESCAPE_CHARS = "\\";

    /** Characters that EscapeUtil.unescape takes back out of a backslash pair. */
    public static final String UNESCAPE_CHARS = "\\";

    private final String text;
    private final String chars;
    /**
     * Keeps the last match; a call that returns -1 leaves it unchanged.
     */
    private char current;

    public CharScanner(String text, String chars) {
        this.text = text;
        this.chars = chars;
    }

    /**
     * Returns the index of the next match at or after from, or -1 when there is none.
     */
    public int next(int from, boolean escaped) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (escaped) {
                // The returned index is the backslash, and the matched character is at index + 1.
                // A backslash in the last position never matches. Example: in a\\b with chars
                // "\\", next(0, true) gives 1.
                if (c == '\\' && i + 1 < text.length() && chars.indexOf(text.charAt(i + 1)) >= 0) {
                    current = text.charAt(i + 1);
                    return i;
                }
            } else if (chars.indexOf(c) >= 0) {
                current = c;
                return i;
            }
        }
        return -1;
    }

    /** The character found by the last successful next. */
    public char current() {
        return current;
    }
}
