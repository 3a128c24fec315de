package VelviMex;

import java.util.Vector;

/**
 * Constructed ASN.1 element holding a list of elements (SEQUENCE OF / SET OF). Decoding makes
 * each element with {@link #createElement()}.
 */
public class AsnConstructed extends AsnElement
{
  protected Vector elements = new Vector();
  /** The tag written, when a subclass sets it under this name. */
  protected int tagNumber = 0;
  /**
   * An element whose decode ran out of input; it resumes with the next chunk.
   */
  private AsnElement current = null;
  private int left;
  private boolean started = false;

  public AsnConstructed()
  {
    tag = 0x30;
  }

  public int count()
  {
    return elements.size();
  }

  public Object get(int index)
  {
    return elements.get(index);
  }

  /** Makes the next element to decode. */
  protected AsnElement createElement()
  {
    return newElement();
  }

  protected Asn1Object newElement()
  {
    return new Asn1Object();
  }

  @Override
  protected void writeValue(AsnWriter w)
  {
    AsnWriter inner = new AsnWriter();
    for (int i = 0; i < elements.size(); i++)
    {
      ((AsnElement)elements.get(i)).encode(inner);
    }
    // A tagNumber that is set replaces tag as the identifier written.
    inner.wrap(tagNumber != 0 ? tagNumber : tag);
    w.write(inner.toByteArray());
  }

  @Override
  protected int readContent(byte[] buf, int pos)
  {
    if (!started)
    {
      // Taken from the header only once, on the first chunk. -1 means indefinite length.
      left = contentLength;
      started = true;
    }
    while (pos < buf.length)
    {
      if (left == 0) break;
      // An indefinite length ends at two zero octets; finishDecode skips them.
      if (left < 0 && pos + 1 < buf.length && buf[pos] == 0 && buf[pos + 1] == 0) break;
      AsnElement element = current != null ? current : createElement();
      int next = element.decode(buf, pos);
      // Only a definite length is counted down; for example, 10 left with 4 octets used leaves 6.
      if (left > 0) left -= next - pos;
      pos = next;
      if (!element.done)
      {
        current = element;
        return pos;
      }
      current = null;
      elements.add(element);
    }
    // Returns early while content or the end octets are still to come.
    if (left > 0 || (left < 0 && pos + 1 >= buf.length)) return pos;
    return finishDecode(buf, pos);
  }
}
