/*
 * Parses by recursive descent over one position in text. parse reads the outer list and parseGroup
 * reads one group's items. parseItem reads quoted column names and nested groups, recursing back
 * into parseGroup. Each list must hold at least one comma-separated element, and whitespace is
 * skipped between tokens but not before the first bracket. For example "[[['a','b']]]" yields one
 * nested group whose single item holds columns a and b.
 */
package VelviMex;

/**
 * Parses the 'other:oneOfGroups' table info: a bracketed list of groups,
 * each a bracketed list of items holding quoted column names or nested groups.
 */
class OneOfGroupsParser {
    private final String text;
    private int pos;
    protected OneOfGroupsParser(String text) {
        this.text = text;
    }

    protected void parse(OneOfGroup def) throws CoreException {
        expect('[');
        checkNotEnd();
        for (;;) {
            OneOfGroup child = new OneOfGroup();
            child.nested = true;
            def.children.add(child);
            parseGroup(child);
            if (!parseNextElement()) {
                break;
            }
        }

        skipWhitespace();
        // Any text left after the closing bracket, other than whitespace, is an error.
        if (pos != text.length()) {
            throw malformedError();
        }
    }

    private void parseGroup(OneOfGroup group) throws CoreException {
        expect('[');
        checkNotEnd();
        for (;;) {
            OneOfGroup item = new OneOfGroup();
            group.children.add(item);
            parseItem(item);
            if (!parseNextElement()) {
                break;
            }
        }
    }

    private void parseItem(OneOfGroup parent) throws CoreException {
        expect('[');
        checkNotEnd();
        boolean more = false;
        for (;;) {
            // Once a nested group appears, more stays true and every later element must be a
            // group, so a quoted name after a group fails at the expected bracket.
            if (text.charAt(pos) == '\'' && !more) {
                parent.columns.add(parseQuotedName());
            } else {
                more = true;
                OneOfGroup child = new OneOfGroup();
                child.nested = true;
                parent.children.add(child);
                parseGroup(child);
            }

            if (!parseNextElement()) {
                break;
            }
        }
    }

    private String parseQuotedName() throws CoreException {
        expect('\'');

        // Names end at the next quote, so they cannot contain one; an empty or unterminated name
        // is rejected.
        int end = text.indexOf("\'", pos);
        if (end < 0 || end == pos) {
            throw malformedError();
        }

        String quoted = text.substring(pos, end);
        pos = end + 1;
        return quoted;
    }

    private boolean parseNextElement() throws CoreException {
        skipWhitespace();

        if (consume(']')) {
            return false;
        }

        expect(',');
        checkNotEnd();

        return true;
    }

    private void checkNotEnd() throws CoreException {
        skipWhitespace();
        // Also catches an empty list or a trailing comma, since the next character would then be a
        // closing bracket.
        if (pos >= text.length() || text.charAt(pos) == ']') {
            throw malformedError();
        }
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }
    }

    private boolean consume(char c) {
        if (pos >= text.length() || text.charAt(pos) != c) {
            return false;
        }

        ++pos;
        return true;
    }

    private void expect(char c) throws CoreException {
        if (!consume(c)) {
            throw malformedError();
        }
    }

    private CoreException malformedError() {
        return Exceptions.wrap(new SchemaException("The 'other:oneOfGroups' table info is malformed: " + text));
    }
}
