package VelviMex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * DER pull reader. Constructed elements are entered and left; inside one, the values are read in
 * order. A tag taken with {@link #readTag()} stays pending and counts as the tag of the next
 * element read or entered. The records call the same operations under several names.
 */
public class BinaryReader
{
  private byte[] buf;
  private int limit;
  private int pos = 0;
  /**
   * -1 while no tag is pending. Otherwise it holds a tag byte, 0 to 255.
   */
  private int pendingTag = -1;
  /**
   * -1 until beginAttribute or skipHeader sets it. Without a mark, the raw-byte reads start at the
   * current position. The mark is never cleared.
   */
  private int mark = -1;
  // Content ends of the entered elements; -1 marks an indefinite length.
  private int[] ends = new int[8];
  private int depth = 0;
  // For incremental input: where the latest chunk starts, its size, and whether a read ran short.
  private int chunkStart = 0;
  private int chunkLength;
  private boolean starved = false;
  // Built from a first piece (the decoder's form): a header split between pieces is entered on the next feed.
  private boolean stream = true;
  private boolean deferred = false;

  public BinaryReader(byte[] data)
  {
    this(data, data.length);
    // Given the whole input: content running past the end throws instead of waiting for a feed.
    stream = false;
  }

  public BinaryReader(byte[] data, int length)
  {
    // The input is copied, so later changes to data do not reach the reader.
    buf = Arrays.copyOf(data, length);
    limit = length;
    chunkLength = length;
  }

  /** Appends the next chunk of input. */
  public void feed(byte[] data, int length)
  {
    // Bytes already read stay in buf, so positions and the mark stay valid across chunks.
    buf = Arrays.copyOf(buf, limit + length);
    System.arraycopy(data, 0, buf, limit, length);
    chunkStart = limit;
    chunkLength = length;
    limit += length;
    starved = false;
    if (deferred)
    {
      deferred = false;
      // Enters the element whose header was incomplete at the last feed. enter ignores its
      // argument and takes whatever tag comes next.
      enter(0);
    }
  }

  /** True while unread input is left. */
  public boolean hasData()
  {
    return pos < limit && !starved;
  }

  /** How many bytes of the latest chunk were used; a chunk held for an unfinished element counts in full. */
  public int consumed()
  {
    // When starved or at the end, the whole chunk counts as used, because its bytes are kept here.
    // Example: a 100-byte chunk starting at 50 with pos at 120 gives 70.
    if (starved || pos >= limit) return chunkLength;
    return Math.max(0, pos - chunkStart);
  }

  private int end()
  {
    return depth == 0 ? limit : ends[depth - 1];
  }

  /** True while the current element has content left. */
  public boolean hasMore()
  {
    if (pendingTag >= 0) return true;
    int end = end();
    if (end < 0)
    {
      // With an indefinite length, the content runs up to the end-of-contents octets 00 00 or to
      // the end of the input.
      return pos < limit && !(pos + 1 < limit && buf[pos] == 0 && buf[pos + 1] == 0);
    }
    return pos < end;
  }

  public boolean hasRemaining() { return hasMore(); }
  public boolean hasNext() { return hasMore(); }
  public boolean hasMoreData() { return hasMore(); }
  public boolean hasMoreEntries() { return hasMore(); }

  /** The next tag, not consumed; -1 at the end of the input. */
  public int peekTag()
  {
    if (pendingTag >= 0) return pendingTag;
    return pos < limit ? buf[pos] & 0xFF : -1;
  }

  /** Consumes the next tag; it stays pending for the next read or enter. */
  public int readTag()
  {
    if (pendingTag < 0)
    {
      // need throws at the end of the input, so a tag is never read past limit.
      need(1);
      pendingTag = buf[pos++] & 0xFF;
    }
    return pendingTag;
  }

  private void need(int n)
  {
    if (pos + n > limit) throw new InvalidArgumentException(222, "Unexpected end of ASN.1 data.");
  }

  // Reads a tag (or takes the pending one) and a length: {tag, length (-1 = indefinite)}.
  private int[] header()
  {
    int tag = readTag();
    need(1);
    int b = buf[pos++] & 0xFF;
    int length;
    if (b < 0x80)
    {
      length = b;
    }
    else if (b == 0x80)
    {
      length = -1;
    }
    else
    {
      int n = b & 0x7F;
      need(n);
      length = 0;
      for (int i = 0; i < n; i++) length = (length << 8) | (buf[pos++] & 0xFF);
      // More than four length octets, or a value with the top bit set, does not fit an int.
      // Example: 0x82 0x01 0x00 gives 256.
      if (n > 4 || length < 0) throw new InvalidArgumentException(222, "ASN.1 length too large.");
    }
    // The tag is used up, so the next read takes a fresh tag byte.
    pendingTag = -1;
    return new int[] { tag, length };
  }

  //********************************************************************
  //  Entering and leaving constructed elements
  //********************************************************************

  /** Enters the next element, whatever its tag. */
  public void enter(int tag)
  {
    // In stream mode, when AsnElement.readHeader gives null, nothing is consumed and the element
    // is marked to be entered on the next feed. A pending tag skips this check because its byte is
    // already read.
    if (stream && pendingTag < 0 && AsnElement.readHeader(buf, pos) == null)
    {
      starved = deferred = true;
      return;
    }
    int[] h = header();
    int end = h[1] < 0 ? -1 : pos + h[1];
    // In stream mode the content may end beyond the bytes fed so far.
    if (end > limit && !stream) throw new InvalidArgumentException(222, "Unexpected end of ASN.1 data.");
    // Nesting deeper than the array doubles it.
    if (depth == ends.length) ends = Arrays.copyOf(ends, depth * 2);
    ends[depth++] = end;
  }

  public void beginSequence() { enter(0x30); }
  public void enterSequence() { enter(0x30); }
  public void beginRecord() { enter(0x30); }
  public void beginRead() { enter(0x30); }
  public void readStart() { enter(0x30); }
  public void beginItems() { enter(0x30); }
  public void beginRead(int tag) { enter(tag); }
  public void beginTagged(int tag) { enter(tag); }
  public void enterTagged(int tag) { enter(tag); }
  public void enterTag(int tag) { enter(tag); }
  public void expectTag(int tag) { enter(tag); }

  /** Enters the next element, refusing one whose content is longer than sizeLimit. */
  public void beginBlock(int sizeLimit)
  {
    enter(0x30);
    int end = ends[depth - 1];
    // Only definite lengths are checked. An indefinite-length block is never refused.
    if (end >= 0 && end - pos > sizeLimit)
    {
      throw new InvalidArgumentException(222, "ASN.1 block of " + (end - pos) + " bytes exceeds the limit of " + sizeLimit + ".");
    }
  }

  /** Reads the tag of a constructed element; {@link #enterConstructed()} then enters it. */
  public void readSequenceHeader()
  {
    readTag();
  }

  public void enterConstructed()
  {
    enter(pendingTag);
  }

  /** Leaves the current element, skipping what was not read. */
  public void leave()
  {
    if (depth == 0) throw new InvalidArgumentException(222, "No ASN.1 element to leave.");
    // A pending tag belongs to the element being left, so it is dropped.
    pendingTag = -1;
    int end = ends[--depth];
    if (end < 0)
    {
      // Skips whole elements up to the end-of-contents octets, then consumes those two bytes.
      // Without them, need(2) throws.
      while (pos < limit && !(pos + 1 < limit && buf[pos] == 0 && buf[pos + 1] == 0))
      {
        pos += elementLength();
      }
      need(2);
      pos += 2;
    }
    else
    {
      // Unread content is skipped by jumping to the recorded end.
      pos = end;
    }
  }

  public void exit() { leave(); }
  public void endTagged() { leave(); }
  public void exitTagged() { leave(); }
  public void exitTag() { leave(); }
  public void endSequence() { leave(); }
  public void exitSequence() { leave(); }
  public void leaveSequence() { leave(); }
  public void endRecord() { leave(); }
  public void endRead() { leave(); }
  public void readEnd() { leave(); }
  public void endItems() { leave(); }
  public void endBlock() { leave(); }
  public void exitConstructed() { leave(); }

  // Size of the whole element at pos.
  private int elementLength()
  {
    int n = AsnElement.elementSize(buf, pos);
    // A negative size means the element runs past the bytes held.
    if (n < 0) throw new InvalidArgumentException(222, "Unexpected end of ASN.1 data.");
    return n;
  }

  //********************************************************************
  //  Marks and raw bytes
  //********************************************************************

  /** Marks the start of the attribute value; {@link #readRawBytes()} returns it as encoded. */
  public void beginAttribute()
  {
    mark = pos;
  }

  /**
   * Marks the start of the wrapped content; {@link #readRemainingBytes()} returns it as encoded
   * after its parts have been read.
   */
  public void skipHeader()
  {
    mark = pos;
  }

  /** The bytes from the mark to the current position. */
  public byte[] readRawBytes()
  {
    // Without a mark the result is empty.
    return Arrays.copyOfRange(buf, mark < 0 ? pos : mark, pos);
  }

  /** The bytes from the mark to the end of the current element; moves to that end. */
  public byte[] readRemainingBytes()
  {
    int from = mark < 0 ? pos : mark;
    // Inside an indefinite-length element there is no known end, so the bytes stop at the current
    // position.
    int end = end() < 0 ? pos : end();
    // pos never moves backwards, even when it is already past the end.
    pos = Math.max(pos, end);
    return Arrays.copyOfRange(buf, from, end);
  }

  /** The unread bytes of the current element (of the whole input at the top level). */
  public byte[] readRemaining()
  {
    int end = end() < 0 ? limit : end();
    byte[] out = Arrays.copyOfRange(buf, pos, end);
    pos = end;
    return out;
  }

  //********************************************************************
  //  Values
  //********************************************************************

  /** The content octets of the next element. */
  public byte[] readBytes()
  {
    int[] h = header();
    if (h[1] < 0)
    {
      int start = pos;
      // The content is the nested elements up to 00 00. The end-of-contents octets are consumed
      // but not returned.
      while (!(pos + 1 < limit && buf[pos] == 0 && buf[pos + 1] == 0))
      {
        need(1);
        pos += elementLength();
      }
      pos += 2;
      return Arrays.copyOfRange(buf, start, pos - 2);
    }
    need(h[1]);
    pos += h[1];
    return Arrays.copyOfRange(buf, pos - h[1], pos);
  }

  /** Like {@link #readBytes()}, but null (and nothing consumed) when the element is not all here yet. */
  public byte[] readOctets()
  {
    int savedPos = pos, savedTag = pendingTag;
    // With a tag pending, the size cannot be read from pos, so the check is left to readBytes.
    if (pendingTag < 0 && AsnElement.elementSize(buf, pos) < 0)
    {
      starved = true;
      return null;
    }
    try
    {
      return readBytes();
    }
    catch (InvalidArgumentException e)
    {
      // On failure the position and pending tag are restored, so the read can be retried after the
      // next feed.
      pos = savedPos;
      pendingTag = savedTag;
      starved = true;
      return null;
    }
  }

  /** The whole next element: tag, length and content. */
  public byte[] readElement()
  {
    // A pending tag's byte lies just before pos, so the element starts one byte earlier.
    int start = pendingTag >= 0 ? pos - 1 : pos;
    readBytes();
    return Arrays.copyOfRange(buf, start, pos);
  }

  public int readInt()
  {
    byte[] b = readBytes();
    // Big-endian two's complement. Empty content reads as 0, and a value wider than 32 bits keeps
    // only its low 32 bits.
    return b.length == 0 ? 0 : new BigInteger(b).intValue();
  }

  public int readInteger() { return readInt(); }
  public int readVersion() { return readInt(); }
  public int readEnumerated() { return readInt(); }

  public boolean readBoolean()
  {
    byte[] b = readBytes();
    // Any nonzero first byte is true. Empty content is false.
    return b.length > 0 && b[0] != 0;
  }

  /** An OBJECT IDENTIFIER in dotted form. */
  public String readOid()
  {
    return oidToString(readBytes());
  }

  public String readObjectIdentifier() { return readOid(); }

  /** An OBJECT IDENTIFIER in dotted form, or the text of a string element. */
  public String readString()
  {
    // The tag is peeked first because readBytes consumes it.
    int tag = peekTag();
    byte[] b = readBytes();
    return tag == 6 ? oidToString(b) : text(tag, b);
  }

  /** The text of a string or time element. */
  public String readText()
  {
    int tag = peekTag();
    return text(tag, readBytes());
  }

  public String readUtf8String() { return new String(readBytes(), StandardCharsets.UTF_8); }
  public String readIa5String() { return new String(readBytes(), StandardCharsets.US_ASCII); }
  public String readOctetString() { return new String(readBytes(), StandardCharsets.ISO_8859_1); }
  public String readBmpString() { return new String(readBytes(), StandardCharsets.UTF_16BE); }
  public String readT61String() { return new String(readBytes(), StandardCharsets.ISO_8859_1); }

  private static String text(int tag, byte[] b)
  {
    // Only the low five bits, the tag number, count, so class and constructed bits are ignored. 12
    // is UTF8String and 30 is BMPString. Any other tag is read as Latin-1.
    switch (tag & 0x1F)
    {
      case 12: return new String(b, StandardCharsets.UTF_8);
      case 30: return new String(b, StandardCharsets.UTF_16BE);
      default: return new String(b, StandardCharsets.ISO_8859_1);
    }
  }

  static String oidToString(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    BigInteger value = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < b.length; i++)
    {
      // Base-128 groups; a set top bit means more groups follow.
      value = value.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7F));
      if ((b[i] & 0x80) != 0) continue;
      if (first)
      {
        // The first subidentifier holds two arcs. Below 80 they are value/40 and value%40, and
        // from 80 on the first arc is 2. Example: 0x2A (42) gives "1.2", and 0x88 0x37 (1079)
        // gives "2.999".
        int top = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
        sb.append(top).append('.').append(value.subtract(BigInteger.valueOf(top * 40L)));
        first = false;
      }
      else
      {
        sb.append('.').append(value);
      }
      value = BigInteger.ZERO;
    }
    return sb.toString();
  }
}
