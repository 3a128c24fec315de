/*
 * Holds bytes in an EncodingBuffer and offers text-style operations over them. Append methods add
 * to the end, write methods replace the whole content, and the comparison, parsing and resizing
 * helpers read the content back through ByteUtils text conversion. Every int-returning method
 * except length and toInt returns 0 whatever happens, so those results carry no status. A null
 * argument is usually treated as empty or clears the buffer.
 */
package VelviMex;

/**
 * Byte buffer holding text, with helpers to append, replace and compare its content.
 */
public class TextBuffer
{
    /**
     * The only storage; every method reads or replaces it.
     */
    private EncodingBuffer buffer = new EncodingBuffer();

    public int appendString(String text) {
        if (text != null)
        {
            buffer.append(ByteUtils.toBytes(text));
        }
        return 0;
    }

    /**
     * A count of zero or less appends nothing; otherwise the first count characters are taken, so
     * a count beyond the text's length throws StringIndexOutOfBoundsException.
     */
    public int appendPrefix(String text, int count) {
        if (count > 0)
        {
            buffer.append(ByteUtils.toBytes(text.substring(0, count)));
        }
        return 0;
    }

    public int appendBytes(byte[] data) {
        if (data != null)
        {
            buffer.append(data);
        }
        return 0;
    }

    public int appendBytesPrefix(byte[] data, int count) {
        if (count > 0)
        {
            buffer.appendRange(data, 0, count);
        }
        return 0;
    }

    public int appendBytesRange(byte[] data, int offset, int count) {
        if (count > 0)
        {
            // The third argument is offset + count, so offset 2 and count 3 pass 2 and 5, while
            // appendBytesPrefix passes 0 and count.
            buffer.appendRange(data, offset, offset + count);
        }
        return 0;
    }

    public int appendInt(int value) {
        buffer.append(ByteUtils.toBytes("" + value));
        return 0;
    }

    public int writeString(String text) {
        if (text == null)
        {
            text = "";
        }
        buffer.set(ByteUtils.toBytes(text));
        return 0;
    }

    public int writeBytes(byte[] data) {
        if (data == null)
        {
            return clear();
        }
        buffer.set(data);
        return 0;
    }

    public int writeBytesPrefix(byte[] data, int count) {
        return writeBytesRange(data, 0, count);
    }

    public int writeBytesRange(byte[] data, int offset, int count) {
        if (data == null)
        {
            return clear();
        }
        // A negative count leaves the content as it was; setRange receives offset and count
        // unchanged.
        if (count >= 0)
        {
            buffer.setRange(data, offset, count);
        }
        return 0;
    }

    public int appendChar(char c) {
        buffer.appendByte((byte) c);
        return 0;
    }

    /**
     * Appends a single byte to the current buffer content.
     * @param value the byte to append
     * @return always 0
     */
	public int appendByte(byte value)
    {
        buffer.appendByte(value);
        return 0;
    }

    public int appendNumber(int start, int limit) {
        // Replaces the content with copyRange(start, limit); setLength uses this with start 0 to
        // cut the buffer down.
        buffer.set(buffer.copyRange(start, limit));
        return 0;
    }

    public int writeNumber(int index) {
        buffer.set(buffer.slice(index));
        return 0;
    }

    public boolean equalsString(String text) {
        if (text == null)
        {
            // A null string compares as "", so an empty buffer equals null.
            text = "";
        }
        return getString().equals(text);
    }

    public boolean matchesBytes(byte[] data, int count) {
        if (data == null && length() == 0)
        {
            return true;
        }
        // True only when the buffer holds exactly count bytes that match the first count bytes of
        // data; buffer "abc" with data "abcd" matches for count 3 but not for count 4.
        if (length() == count && data.length >= count)
        {
            return EncodingBuffer.rangeEquals(buffer.getBytes(), 0, data, 0, count);
        }
        else
        {
            return false;
        }
    }

    public int appendBuffer(TextBuffer other) {
        // This replaces rather than appends: the content becomes other's bytes up to
        // other.length().
        return writeBytesPrefix(other.getBytes(), other.length());
    }

    public int appendRecord(Counter counter)
    {
        // The same replacement, using the counter's bytes.
        return writeBytesPrefix(counter.getBytes(), counter.length());
    }

    public String getString() {
        return ByteUtils.toText(buffer.getBytes());
    }

    public byte[] getBytes() {
        return buffer.getBytes();
    }

    public byte[] getRawBytes() {
        return buffer.getRawBytes();
    }

    public int clear() {
        buffer.clear();
        return 0;
    }

    public int length() {
        return buffer.length();
    }

    public int toLowerCase2() {
        // Goes through getString and writeString, so the bytes are converted to text and back by
        // ByteUtils.
        writeString(getString().toLowerCase());
        return 0;
    }

    public int toInt() {
        return parseDecimal(getString());
    }

    // Parses a leading optionally negative decimal number, stopping at the first non-digit.
    private int parseDecimal(String text) {
        if (text == null || text.length() == 0)
        {
            return 0;
        }

        int index = 0;
        int sign = 1;

        if ('-' == text.charAt(0))
        {
            sign = -1;
            index = 1;
        }

        int value = 0;
        // Example: for "-42x" the loop builds 42 with sign -1 and returns -42 at 'x'; "+5" and "-"
        // both return 0.
        for (; index < text.length(); index++) {
            if (text.charAt(index) < '0' || text.charAt(index) > '9') {
                return sign * value;
            }
            // There is no overflow check: "2147483648" wraps to -2147483648.
            value = value * 10 + (text.charAt(index) - '0');
        }

        return sign * value;
    }

    public byte[] getSlice(int index){
        // An index outside 0 to length - 1 returns null without calling slice.
        if (index >= 0 && index < length())
        {
            return buffer.slice(index);
        }
        else
        {
            return null;
        }
    }

    public char charAt(int index){
        if (index >= buffer.length())
        {
            // Reading past the end returns character 0.
            return 0;
        }
        else
        {
            return (char) buffer.byteAt(index);
        }
    }

    public int setLength(int size) {
        if (buffer.length() == size)
        {
            return 0;
        }
        
        if (buffer.length() > size)
        {
            return appendNumber(0, size);
        }

        // Growing pads with spaces: "ab" with size 5 becomes "ab   ".
        for (int position = buffer.length(); position < size; position++)
        {
            appendChar(' ');
        }
        return 0;
    }

    public void resize(int size) {
        if (buffer.length() == size)
        {
            return;
        }
        
        if (buffer.length() > size)
        {
            buffer.shrink(size);
        }
        else
        {
            // Unlike setLength, this pads with zero bytes: "ab" resized to 4 gives 'a', 'b', 0, 0.
            buffer.append(new byte[size - buffer.length()]);
        }
    }

    public int truncate(int index){
        if (index > buffer.length())
        {
            // An index past the end is clamped to the length before slicing.
            index = buffer.length();
        }

        buffer.set(buffer.slice(index));
        return 0;
    }

    public int decode()
        throws InvalidArgumentException{
        // If ByteUtils.decode throws, set is never reached and the content stays unchanged.
        buffer.set(ByteUtils.decode(buffer.getBytes()));
        return 0;
    }

    /**
     * Compares the text of this buffer with a String; other objects are compared by identity.
     * @param other object to compare with
     * @return boolean
     */
    @Override
    public boolean equals(Object other){
        if (other instanceof String)
        {
            return equalsString((String) other);
        }
        else
        {
            return super.equals(other);
        }
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
