/*
 * Prints a help screen for a group of command-line options to standard output. An optional header
 * is wrapped to the width first. The options are then sorted case-insensitively by key and laid
 * out in two columns. The left column holds the switch names with any argument placeholder, padded
 * to the widest entry, and the right column holds the description, whose wrapped lines are
 * indented to line up under it. The public fields set the width, paddings, line separator and
 * switch prefixes, and they are read on each call.
 */
package VelviMex;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class OptionHelpFormatter {
    public int maxWidth = 100;
    public int leftPad = 1;
    public int descPad = 3;
    /**
     * Uses the line.separator system property, with "\r\n" as the default.
     */
    public String newLine = StringUtil.getSystemProperty("line.separator", "\r\n");
    public String shortPrefix = "-";
    public String longPrefix = "--";
    private Comparator optionComparator = new OptionComparator();

    public void printHelp(String header, OptionGroup options) {
        printHelpWith(this.maxWidth, header, options, "");
    }

    private void printHelpWith(int width, String header, OptionGroup options, String footer) {
        // Flushed but not closed, since closing the PrintWriter would close System.out as well.
        PrintWriter printWriter = new PrintWriter(System.out);
        printHelpBody(printWriter, width, header, options, this.leftPad, this.descPad, footer);
        printWriter.flush();
    }

    private void printHelpBody(PrintWriter printWriter, int width, String header, OptionGroup options, int leftPadding, int descPadding, String footer) {
        if (!StringUtil.isNullOrEmpty(header)) {
            printWrapped(printWriter, width, header);
        }
        printOptions(printWriter, width, options, leftPadding, descPadding);
        if (!StringUtil.isNullOrEmpty(footer)) {
            printWrapped(printWriter, width, footer);
        }
    }

    private void printOptions(PrintWriter printWriter, int width, OptionGroup options, int leftPadding, int descPadding) {
        StringBuffer stringBuffer = new StringBuffer();
        String leftPadText = createPadding(leftPadding);
        String descPadText = createPadding(descPadding);
        int maxLength = 0;
        Vector<StringBuffer> vector = new Vector<>();
        Vector sortedOptions = options.getOptions();
        Collections.sort(sortedOptions, this.optionComparator);
        Iterator it = sortedOptions.iterator();
        while (it.hasNext()) {
            Option option = (Option) it.next();
            StringBuffer stringBuffer2 = new StringBuffer(8);
            if (option.getShortName() == null) {
                // Options without a short name get three extra spaces so the long name lines up
                // after a short "-x," entry, as in " -v,--verbose" and "    --help".
                stringBuffer2.append(leftPadText).append("   " + this.longPrefix).append(option.getLongName());
            } else {
                stringBuffer2.append(leftPadText).append(this.shortPrefix).append(option.getShortName());
                if (option.hasLongName()) {
                    stringBuffer2.append(',').append(this.longPrefix).append(option.getLongName());
                }
            }
            // An option that takes a value shows " <name>", or just a trailing space if it has no
            // argument name.
            if (option.hasArgument()) {
                if (option.hasArgumentName()) {
                    stringBuffer2.append(" <").append(option.getArgumentName()).append(">");
                } else {
                    stringBuffer2.append(' ');
                }
            }
            vector.add(stringBuffer2);
            maxLength = stringBuffer2.length() > maxLength ? stringBuffer2.length() : maxLength;
        }
        int index = 0;
        Iterator it2 = sortedOptions.iterator();
        while (it2.hasNext()) {
            Option option2 = (Option) it2.next();
            // Both loops walk the same sorted vector, so index pairs each option with its own left
            // column.
            StringBuffer stringBuffer3 = new StringBuffer(vector.get(index).toString());
            if (stringBuffer3.length() < maxLength) {
                stringBuffer3.append(createPadding(maxLength - stringBuffer3.length()));
            }
            stringBuffer3.append(descPadText);
            // Continuation lines start at the description column; with a widest entry of 14
            // characters and descPad 3 they are indented by 17.
            int nextLineIndent = maxLength + descPadding;
            if (option2.getDescription() != null) {
                stringBuffer3.append(option2.getDescription());
            }
            renderWrappedText(stringBuffer, width, nextLineIndent, stringBuffer3.toString());
            stringBuffer.append(this.newLine);
            index++;
        }
        // All options are collected in one buffer, and println adds a line break after the newLine
        // that already ends the last option.
        printWriter.println(stringBuffer.toString());
    }

    private void printWrapped(PrintWriter printWriter, int width, String text) {
        printWrappedLine(printWriter, width, 0, text);
    }

    private void printWrappedLine(PrintWriter printWriter, int width, int nextLineIndent, String text) {
        StringBuffer stringBuffer = new StringBuffer(text.length());
        renderWrappedText(stringBuffer, width, nextLineIndent, text);
        printWriter.println(stringBuffer.toString());
    }

    private StringBuffer renderWrappedText(StringBuffer stringBuffer, int width, int nextLineIndent, String text) {
        int pos = findWrapPosition(text, width, 0);
        if (pos == -1) {
            stringBuffer.append(rtrim(text));
            return stringBuffer;
        }
        stringBuffer.append(rtrim(text.substring(0, pos))).append(this.newLine);
        // An indent as wide as the line would leave no room for text, so it falls back to a single
        // space.
        if (nextLineIndent >= width) {
            nextLineIndent = 1;
        }
        String padding = createPadding(nextLineIndent);
        while (true) {
            // Each remaining chunk is trimmed and re-indented before the next break is looked for.
            text = padding + text.substring(pos).trim();
            int nextPos = findWrapPosition(text, width, 0);
            if (nextPos == -1) {
                stringBuffer.append(text);
                return stringBuffer;
            }
            // If the only break found is the last padding space, the word is longer than the room
            // left. Splitting there would emit only padding and loop on the same text, so the cut
            // is forced at width.
            if (text.length() > width && nextPos == nextLineIndent - 1) {
                nextPos = width;
            }
            stringBuffer.append(rtrim(text.substring(0, nextPos))).append(this.newLine);
            pos = nextPos;
        }
    }

    private int findWrapPosition(String text, int width, int start) {
        int indexOf;
        int result = -1;
        // A newline or tab within the width wins, and the break goes just after it.
        if (((indexOf = text.indexOf(10, start)) == -1 || indexOf > width) && ((indexOf = text.indexOf(9, start)) == -1 || indexOf > width)) {
            // Text that fits from start onward needs no break.
            if (start + width >= text.length()) {
                return -1;
            }
            // Otherwise the last space, CR or LF at or before start + width is used; "hello world
            // foo" with width 8 breaks at index 5.
            int backPos = start + width;
            while (true) {
                if (backPos >= start) {
                    char charAt = text.charAt(backPos);
                    if (charAt == ' ' || charAt == '\n' || charAt == '\r') {
                        break;
                    }
                    backPos--;
                } else {
                    break;
                }
            }
            if (backPos > start) {
                return backPos;
            }
            // With no such character after start, the break moves to the first one past the width,
            // or there is no break if the text ends first.
            int forwardPos = start + width;
            while (true) {
                if (forwardPos < text.length()) {
                    char charAt2 = text.charAt(forwardPos);
                    if (charAt2 == ' ' || charAt2 == '\n' || charAt2 == '\r') {
                        break;
                    }
                    forwardPos++;
                } else {
                    break;
                }
            }
            result = forwardPos == text.length() ? -1 : forwardPos;
        } else {
            result = indexOf + 1;
        }
        return result;
    }

    /**
     * A length of 0 or less gives an empty string.
     */
    private String createPadding(int length) {
        StringBuffer stringBuffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            stringBuffer.append(' ');
        }
        return stringBuffer.toString();
    }

    private String rtrim(String str) {
        // Null and empty strings are returned as they are.
        if (str == null || str.length() == 0) {
            return str;
        }
        int length = str.length();
        while (length > 0 && Character.isWhitespace(str.charAt(length - 1))) {
            length--;
        }
        return str.substring(0, length);
    }

    class OptionComparator implements Comparator {
        private OptionComparator() {
        }

        @Override // java.util.Comparator
        public int compare(Object obj, Object obj2) {
            Option option = (Option) obj;
            Option option2 = (Option) obj2;
            // Orders options by key, ignoring case.
            return option.getKey().compareToIgnoreCase(option2.getKey());
        }
    }
}
