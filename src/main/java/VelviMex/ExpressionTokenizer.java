/*
 * Splits an expression string into tokens, one per call to nextToken, and records each token's
 * kind in tokenType: 1 for an operator, 2 for a number or name, 3 for a quoted string, and -1 when
 * nothing was classified. The normalized string and the read position are the only state kept
 * between calls, and position only moves forward. When flag value 1 is set, text in single or
 * double quotes is read with backslash escapes.
 */
package VelviMex;

class ExpressionTokenizer {

    private String theString; // The string to be parsed.
    private int position;     // Position of the next character to be read from theString.
    private int tokenType;    // The type of token found by the most recent call to nextToken, or -1 if none found

    // bit 1 enables quoted strings
    private int flags = 0;

    public ExpressionTokenizer(String string, int flags) {
        theString = StringUtils.normalize(string);
        position = 0;
        tokenType = -1;
        this.flags = flags;
    }

    public boolean hasMore() {
        return !(StringUtils.isEmpty(theString) || position >= theString.length());
    }

    public String nextToken() throws ExpressionException {

        if (!hasMore()) {
            return null;
        }

        tokenType = -1;
        StringBuffer token = new StringBuffer();
        // Quoting state is 0 outside quotes, 1 inside single quotes and 2 inside double quotes.
        // States 3 and 4 are the same two right after a backslash, so the next character is taken
        // literally.
        int quotingMode = 0;

        char ch;

        while (position < theString.length()) {
            ch = theString.charAt(position);

            if ((flags & 1) != 0) {

                if (quotingMode != 0) {

                    // a backslash escapes the next character
                    if ((ch == '\\') && ((quotingMode != 3) && (quotingMode != 4))) { // esacaped character
                        quotingMode = (quotingMode == 1 ? 3 : 4);
                        position++;
                        continue;
                    }

                    //if we're quoting and we find the closing quote we're done.
                    if (((quotingMode == 1) && (ch == '\'' ))
                            || ((quotingMode == 2) && (ch == '"'))) {
                        // The closing quote is consumed. The kind becomes 3 only if the token had
                        // not already started as something else, so ab'cd' joins the quoted text
                        // to the name and returns abcd with kind 2.
                        position++;
                        if (tokenType == -1) {
                            tokenType = 3;
                        }
                        return token.toString();
                    }

                    // just add the character we got
                    if (quotingMode == 3) {
                        quotingMode = 1;
                    }

                    if (quotingMode == 4) {
                        quotingMode = 2;
                    }

                    token.append(ch);
                    position++;
                    continue;
                }

                // An opening quote is consumed but never added to the token.
                if (ch == '\'') {
                    quotingMode = 1;
                } else if (ch == '"') {
                    quotingMode = 2;
                }

                if (quotingMode != 0) {
                    ++position;
                    continue;
                }
            }

            // Space characters are dropped even inside a token, so 12 34 reads as the single token
            // 1234, and ab cd as abcd.
            if (Character.isSpaceChar(ch)) {
                // white space is skipped
                position++;
                continue;
            }

            if ((Character.isDigit(ch)) || (ch == '.') || (ch == '@')) {

                if (tokenType == -1) {
                    tokenType = 2; // Start reading a number
                }

                if (tokenType == 2) {
                    // A leading point gets a 0 in front, so .5 becomes 0.5. Digits, points and @
                    // also continue a name, so x1 stays one token.
                    if ((ch == '.') && token.length() == 0) {
                        token.append('0');
                    }
                    token.append(ch);
                } else if (tokenType == 1) {
                    // we're currently reading an operator, so we're done.
                    return token.toString();
                }

                position++;
                continue;
            }

            if (Character.isLetter(ch)) {

                if (tokenType == -1) { // found the start of a variable
                    tokenType = 2;
                }

                // Letters after digits continue the token, so 2x is one token. Only at the start
                // of a token are true and false, in any case, turned into 1 or 0. Just that many
                // characters are checked, so trueX yields 1 and leaves X for the next call.
                if (token.length() > 0) { // Continue reading a variable name
                    token.append(ch);
                } else {

                    // check for booleans

                    if (matchKeyword("true")) {
                        return "1";
                    } else if (matchKeyword("false")) {
                        return "0";
                    }

                    token.append(ch);
                }

                position++;
                continue;
            }

            // Any other character starts an operator, and the code below always ends the call
            // after one or two characters.
            if (tokenType == -1) {
                tokenType = 1; // Found start of operator
            }

            if (tokenType == 1) { // Continue reading operator

                token.append(ch);

                // The two-character operators are ||, <=, ==, =~, =#, >=, &&, ** and !=. A lone =
                // throws with a one-based position, and every other character is a one-character
                // operator.
                switch (ch) {

                    case '|':
                        matchOperatorSuffix(token, '|');
                        break;

                    case '<':
                        matchOperatorSuffix(token, '=');
                        break;

                    case '=':
                        if (!matchOperatorSuffix(token, '=')
                                && !matchOperatorSuffix(token, '~')
                                && !matchOperatorSuffix(token, '#')) {
                            throw new ExpressionException(position + 1, "Unknown operator.");
                        }
                        break;

                    case '>':
                        matchOperatorSuffix(token, '=');
                        break;

                    case '&':
                        matchOperatorSuffix(token, '&');
                        break;

                    case '*':
                        matchOperatorSuffix(token, '*');
                        break;

                    case '!':
                        matchOperatorSuffix(token, '=');
                        break;

                    default:
                        break;
                        
                }

                // matchOperatorSuffix has already stepped onto a second character when it matched,
                // so this step moves past the whole operator.
                position++;
                return token.toString();
            } else if (tokenType == 2) { // We're reading a variable.  The current char is the first character after the variable name.
                // The character that ended the name or number is left unread for the next call.
                return token.toString();
            }

            position++;
        }

        // At end of input, an unclosed quote at the token's start returns its text with kind -1,
        // and input holding only spaces returns an empty string.
        return token.toString();
    }

    public int getPosition() {
        return position;
    }

    public int getTokenType() {
        return tokenType;
    }

    private boolean matchKeyword(String k) {

        int kc = k.length();

        if (!(theString.length() >= position + kc
                && theString.substring(position, position + kc).toLowerCase().equals(k.toLowerCase()))) {
            return false;
        }

        position += k.length();
        return true;

    }

    private boolean matchOperatorSuffix(StringBuffer sb, char c) {
        // Looks one character past position, which still points at the operator's first character;
        // on a match it appends the suffix and moves position onto it.
        if (position + 1 < theString.length() && theString.charAt(position + 1) == c) {
            sb.append(c);
            position++;
            return true;
        } else {
            return false;
        }
    }

}
