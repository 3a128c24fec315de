/*
 * Keeps its octets in value instead of encoded, so the plain encoding writes them and the plain
 * decoding collects into them.
 */
package VelviMex;

/**
 * Primitive ASN.1 value: the tag and the value octets.
 */
public class AsnValue extends AsnElement
{
  protected byte[] value = EmptyBytes.EMPTY;

  @Override
  protected byte[] contentBytes()
  {
    return value;
  }

  @Override
  protected void appendValue(byte[] buf, int off, int len)
  {
    // Adding nothing keeps the existing array.
    if (len <= 0) return;
    byte[] joined = new byte[value.length + len];
    System.arraycopy(value, 0, joined, 0, value.length);
    System.arraycopy(buf, off, joined, value.length, len);
    value = joined;
  }
}
