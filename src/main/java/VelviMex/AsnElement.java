package VelviMex;

/**
 * Base of the ASN.1 elements: an incremental DER decoder and encoder of one tag-length-value.
 *
 * <p>Decoding reads the tag and length, then hands the content to the content hook. A subclass
 * overrides one of the hook names ({@code decodeContent/decodeBody/decodeFrom/filter}) to read its
 * parts and ends with one of the finishers ({@code finishDecode/decodeTail/finish}). Without an
 * override the content is kept as raw bytes in {@link #encoded} and {@link #decodeContent()} is
 * called. Decoding may be resumed with the next chunk of input while the element is not done.
 *
 * <p>Encoding likewise: a subclass overrides one of {@code encode(AsnWriter)},
 * {@code writeTo(AsnWriter)}, {@code write(AsnWriter)} or {@code encode(EncodingBuffer)}; a call
 * under any of these names reaches the override. Without one the tag and {@link #encoded} are
 * written.
 */
public class AsnElement
{
  /** The identifier octet (class, constructed bit and tag number). */
  protected int tag = 0;
  /** The identifier octet read by the last decode. */
  protected int parsedTag = 0;
  /** The raw content octets (kept when no content hook reads them). */
  protected byte[] encoded = EmptyBytes.EMPTY;

  /** Set once the element is fully decoded (one flag under the names the subclasses read). */
  public boolean done, decoded, complete, valid, parsed;
  /**
   * tagLength is the size of the tag and length octets. contentLength is -1 for an indefinite
   * length.
   */
  public int tagLength, contentLength;

  private boolean present = true;
  private boolean headerRead = false;
  private int remaining;
  /**
   * Depth counters that stop the four encode names, and the four decode names, from calling each
   * other forever.
   */
  private int encodeHops = 0;
  private int decodeHops = 0;

  public AsnElement()
  {
  }

  public void setConstructed(boolean constructed)
  {
    // 0x20 is the constructed bit of the identifier octet.
    tag = constructed ? (tag | 0x20) : (tag & ~0x20);
  }

  public void setTagNumber(int number)
  {
    // Keeps the class and constructed bits (top three) and replaces the low five. number must be
    // below 32, or it spills into those bits.
    tag = (tag & 0xE0) | number;
  }

  public boolean isPresent()
  {
    return present;
  }

  public void setPresent(boolean present)
  {
    this.present = present;
  }

  //********************************************************************
  //  Encoding
  //********************************************************************

  public void encode(AsnWriter w) throws InvalidArgumentException
  {
    forward(w, 0);
  }

  public void writeTo(AsnWriter w) throws InvalidArgumentException
  {
    forward(w, 1);
  }

  public void write(AsnWriter w) throws InvalidArgumentException
  {
    forward(w, 2);
  }

  public void encode(EncodingBuffer b) throws InvalidArgumentException
  {
    // An AsnWriter is written to directly. Any other buffer gets the bytes of a temporary writer.
    if (b instanceof AsnWriter)
    {
      forward((AsnWriter)b, 3);
      return;
    }
    AsnWriter w = new AsnWriter();
    forward(w, 3);
    b.write(w.toByteArray());
  }

  // Passes an encode call on to the next of the four names; once it has gone round without
  // meeting an override, the plain encoding is written.
  private void forward(AsnWriter w, int from) throws InvalidArgumentException
  {
    // After three hops every name has been tried without meeting an override, so the plain
    // encoding is used.
    if (encodeHops >= 3)
    {
      writeValue(w);
      return;
    }
    encodeHops++;
    try
    {
      switch (from)
      {
        case 0: writeTo(w); break;
        case 1: write(w); break;
        case 2: encode((EncodingBuffer)w); break;
        default: encode(w); break;
      }
    }
    finally
    {
      // Decremented in finally, so an exception does not leave the count raised for the next call.
      encodeHops--;
    }
  }

  /** The content written by the plain encoding. */
  protected byte[] contentBytes()
  {
    return encoded;
  }

  /** Plain encoding: the tag, the length and the raw content. */
  protected void writeValue(AsnWriter w)
  {
    // A tag of 0 falls back to the decoded one, so a decoded element is written back with the tag
    // it was read with.
    w.writeElement(contentBytes(), tag != 0 ? tag : parsedTag);
  }

  /** The DER encoding of this element. */
  public byte[] getEncoded()
  {
    AsnWriter w = new AsnWriter();
    encode(w);
    return w.toByteArray();
  }

  //********************************************************************
  //  Decoding
  //********************************************************************

  /** Decodes a complete encoding held in one array. */
  public void decode(byte[] whole)
  {
    // Only an unfinished element is an error; end tells how far decoding got.
    int end = decode(whole, 0);
    if (!done)
    {
      throw new InvalidArgumentException(222, "Incomplete ASN.1 data: " + end + " of " + whole.length + " bytes decoded.");
    }
  }

  public int parse(byte[] buf, int pos)
  {
    return decode(buf, pos);
  }

  /**
   * Decodes from buf at pos and returns the position after what was used. When the chunk ends
   * before the element does, the element is not done and the next chunk continues it.
   */
  public int decode(byte[] buf, int pos)
  {
    // Once done, no further input is consumed.
    if (done) return pos;
    if (!headerRead)
    {
      int[] header = readHeader(buf, pos);
      // The header is not complete in this chunk: nothing is consumed, and the caller retries with
      // more input.
      if (header == null) return pos;
      // Only the first identifier octet is kept, even for a multi-octet tag.
      parsedTag = buf[pos] & 0xFF;
      tagLength = header[0];
      contentLength = header[1];
      remaining = contentLength;
      headerRead = true;
      pos += tagLength;
    }
    return decodeContent(buf, pos);
  }

  /**
   * Reads the tag and length at pos: {header size, content length (-1 = indefinite)}, or null
   * when the header does not fit in the buffer.
   */
  static int[] readHeader(byte[] buf, int pos)
  {
    int p = pos;
    if (p >= buf.length) return null;
    // Low five bits all set mark a long-form tag, continued by octets that have the high bit set.
    if ((buf[p++] & 0x1F) == 0x1F)
    {
      while (p < buf.length && (buf[p] & 0x80) != 0) p++;
      // Skips the last tag octet, the one with the high bit clear.
      p++;
    }
    if (p >= buf.length) return null;
    int b = buf[p++] & 0xFF;
    int length;
    if (b < 0x80)
    {
      length = b;
    }
    else if (b == 0x80)
    {
      // 0x80 is the indefinite form, ended by two zero octets.
      length = -1;
    }
    else
    {
      // Long form: the low 7 bits count the length octets; for example, 0x82 0x01 0x00 is 256.
      int n = b & 0x7F;
      if (n > 4) throw new InvalidArgumentException(222, "ASN.1 length too large.");
      if (p + n > buf.length) return null;
      length = 0;
      for (int i = 0; i < n; i++) length = (length << 8) | (buf[p++] & 0xFF);
      // Four octets above 0x7FFFFFFF turn negative in an int and are rejected.
      if (length < 0) throw new InvalidArgumentException(222, "ASN.1 length too large.");
    }
    return new int[] { p - pos, length };
  }

  /**
   * Size of the whole element at pos (header and content, with the end-of-contents octets of an
   * indefinite length), or -1 when it does not fit in the buffer.
   */
  static int elementSize(byte[] buf, int pos)
  {
    int[] header = readHeader(buf, pos);
    if (header == null) return -1;
    if (header[1] >= 0)
    {
      // A definite length fits only when the whole element lies inside buf.
      return pos + header[0] + header[1] <= buf.length ? header[0] + header[1] : -1;
    }
    int p = pos + header[0];
    while (true)
    {
      if (p + 1 >= buf.length) return -1;
      if (buf[p] == 0 && buf[p + 1] == 0) return p + 2 - pos;
      // Nested elements are skipped whole, so zero octets inside them are not taken for the end.
      int n = elementSize(buf, p);
      if (n < 0) return -1;
      p += n;
    }
  }

  /** Content hook; a subclass overrides it under this name or one of the other three. */
  protected int decodeContent(byte[] buf, int pos)
  {
    return forwardDecode(buf, pos, 0);
  }

  protected int decodeBody(byte[] buf, int pos)
  {
    return forwardDecode(buf, pos, 1);
  }

  protected int decodeFrom(byte[] buf, int pos)
  {
    return forwardDecode(buf, pos, 2);
  }

  protected int filter(byte[] buf, int pos)
  {
    return forwardDecode(buf, pos, 3);
  }

  private int forwardDecode(byte[] buf, int pos, int from)
  {
    // All four content hook names were tried without meeting an override, so the plain reading is
    // used.
    if (decodeHops >= 3)
    {
      return readContent(buf, pos);
    }
    decodeHops++;
    try
    {
      switch (from)
      {
        case 0: return decodeBody(buf, pos);
        case 1: return decodeFrom(buf, pos);
        case 2: return filter(buf, pos);
        default: return decodeContent(buf, pos);
      }
    }
    finally
    {
      decodeHops--;
    }
  }

  /** Plain content reading: collects the content octets, then calls {@link #decodeContent()}. */
  protected int readContent(byte[] buf, int pos)
  {
    if (remaining < 0)
    {
      // Indefinite length: the whole content up to the end-of-contents octets must be here.
      int p = pos;
      while (true)
      {
        // Returns pos unchanged so the caller retries with more data; only the indefinite form
        // needs all of its content at once.
        if (p + 1 >= buf.length) return pos;
        if (buf[p] == 0 && buf[p + 1] == 0) break;
        int n = elementSize(buf, p);
        if (n < 0) return pos;
        p += n;
      }
      appendValue(buf, pos, p - pos);
      remaining = 0;
      decodeContent();
      return finishDecode(buf, p);
    }
    // A definite length may arrive in chunks: this takes what is there and counts down; for
    // example, 100 left with 40 octets in buf leaves 60.
    int n = Math.min(remaining, buf.length - pos);
    appendValue(buf, pos, n);
    remaining -= n;
    pos += n;
    if (remaining > 0) return pos;
    decodeContent();
    return finishDecode(buf, pos);
  }

  /** Adds content octets to what was collected so far. */
  protected void appendValue(byte[] buf, int off, int len)
  {
    if (len <= 0) return;
    // A new array each time, so encoded never shares storage with buf.
    byte[] joined = new byte[encoded.length + len];
    System.arraycopy(encoded, 0, joined, 0, encoded.length);
    System.arraycopy(buf, off, joined, encoded.length, len);
    encoded = joined;
  }

  /** Called when the plain content reading has collected all content octets in {@link #encoded}. */
  protected void decodeContent()
  {
  }

  /**
   * Marks the element as decoded and returns the position after it; an indefinite length is
   * closed by its two end-of-contents octets.
   */
  protected int finishDecode(byte[] buf, int pos)
  {
    // The end octets are consumed only when both are in buf.
    if (contentLength < 0 && pos + 1 < buf.length && buf[pos] == 0 && buf[pos + 1] == 0)
    {
      pos += 2;
    }
    // All five flags are set together, because subclasses read different names.
    done = decoded = complete = valid = parsed = true;
    return pos;
  }

  protected int decodeTail(byte[] buf, int pos)
  {
    return finishDecode(buf, pos);
  }

  protected int finish(byte[] buf, int pos)
  {
    return finishDecode(buf, pos);
  }

  /** The octet at pos (tags are peeked with it). */
  protected int peekByte(byte[] buf, int pos)
  {
    // Masked to 0..255, because Java bytes are signed.
    return buf[pos] & 0xFF;
  }

  protected int readByte(byte[] buf, int pos)
  {
    return peekByte(buf, pos);
  }

  protected int readTag(byte[] buf, int pos)
  {
    return peekByte(buf, pos);
  }
}
