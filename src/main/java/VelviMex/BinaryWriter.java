package VelviMex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * DER writer. A constructed element is begun, filled and ended; ending wraps what was written
 * inside it in its tag and length. The records call the same operations under several names.
 */
public class BinaryWriter
{
  /**
   * open holds the enclosing writers and tags the tag of each open element. The two always grow
   * and shrink together.
   */
  private final Vector<AsnWriter> open = new Vector<AsnWriter>();
  private final Vector<Integer> tags = new Vector<Integer>();
  private AsnWriter out = new AsnWriter();

  public BinaryWriter()
  {
  }

  /** Begins a constructed element with the given tag. */
  public void beginWrite(int tag)
  {
    open.add(out);
    tags.add(tag);
    // Content goes to a fresh writer so that its length is known when the element ends.
    out = new AsnWriter();
  }

  public void writeTag(int tag) { beginWrite(tag); }
  public void beginWrite() { beginWrite(0x30); }
  public void beginSequence() { beginWrite(0x30); }
  public void writeStart() { beginWrite(0x30); }

  /** Ends the element begun last. */
  public void endWrite()
  {
    if (open.isEmpty()) throw new InvalidArgumentException(222, "No ASN.1 element to end.");
    // The tag and parent are taken from the same depth, so ends must pair with begins in reverse
    // order.
    out.wrap(tags.remove(tags.size() - 1));
    AsnWriter parent = open.remove(open.size() - 1);
    parent.write(out.toByteArray());
    out = parent;
  }

  public void endSequence() { endWrite(); }
  public void writeEnd() { endWrite(); }
  public void endRecord() { endWrite(); }

  public void writeBytes(int tag, byte[] value)
  {
    out.writeElement(value, tag);
  }

  /** An OCTET STRING. */
  public void writeBytes(byte[] value)
  {
    writeBytes(4, value);
  }

  public void writeOctets(byte[] value)
  {
    writeBytes(4, value);
  }

  /** Bytes that are already encoded. */
  public void writeRawBytes(byte[] value)
  {
    out.write(value);
  }

  /** An OBJECT IDENTIFIER given in dotted form. */
  public void writeOid(String oid)
  {
    String[] parts = oid.trim().split("\\.");
    if (parts.length < 2) throw new InvalidArgumentException(222, "Invalid object identifier: " + oid);
    EncodingBuffer b = new EncodingBuffer();
    for (int i = 1; i < parts.length; i++)
    {
      BigInteger v = new BigInteger(parts[i]);
      // The first two arcs are joined as first*40 + second. Example: "1.2.840" gives 42, then 840
      // as 0x86 0x48.
      if (i == 1) v = v.add(BigInteger.valueOf(Integer.parseInt(parts[0]) * 40L));
      // Seven bits per group, at least one, so 0 encodes as a single zero byte. Example: 840 has
      // 10 bits, so it takes 2 groups.
      int groups = Math.max(1, (v.bitLength() + 6) / 7);
      for (int g = groups - 1; g >= 0; g--)
      {
        int bits = v.shiftRight(g * 7).intValue() & 0x7F;
        b.appendByte((byte)(g > 0 ? bits | 0x80 : bits));
      }
    }
    writeBytes(6, b.toByteArray());
  }

  public void writeUtf8String(String s) { writeBytes(12, s.getBytes(StandardCharsets.UTF_8)); }
  public void writePrintableString(String s) { writeBytes(19, s.getBytes(StandardCharsets.US_ASCII)); }
  public void writeOctetString(String s) { writeBytes(4, s.getBytes(StandardCharsets.ISO_8859_1)); }
  public void writeIa5String(String s) { writeBytes(22, s.getBytes(StandardCharsets.US_ASCII)); }
  public void writeT61String(String s) { writeBytes(20, s.getBytes(StandardCharsets.ISO_8859_1)); }
  public void writeBmpString(String s) { writeBytes(30, s.getBytes(StandardCharsets.UTF_16BE)); }

  /** What was written (elements still open are not included). */
  public byte[] toByteArray()
  {
    // With elements still open, only what was written before the first of them is returned.
    return (open.isEmpty() ? out : open.get(0)).toByteArray();
  }

  /** True when every character is allowed in a PrintableString. */
  public static boolean isPrintable(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Letters, digits, space and ' ( ) + , - . / : = ? are the PrintableString characters.
      if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || " '()+,-./:=?".indexOf(c) >= 0))
      {
        return false;
      }
    }
    return true;
  }
}
