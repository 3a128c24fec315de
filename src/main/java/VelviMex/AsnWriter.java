package VelviMex;

/**
 * DER output buffer of the ASN.1 elements (an {@link EncodingBuffer} under the name the element
 * classes use).
 */
public class AsnWriter extends EncodingBuffer
{
  public AsnWriter()
  {
    super();
  }
}
