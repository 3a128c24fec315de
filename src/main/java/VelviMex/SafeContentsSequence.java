/*
 * Encodes each element into a separate AsnWriter and throws error 222 on any element that is not a
 * SafeBag. It then writes tag 48 to that buffer and copies its bytes to the target writer; parsing
 * creates SafeBag children through newElement.
 */
package VelviMex;

/**
 * ASN.1 sequence holding PKCS#12 SafeContents; only {@link SafeBag}
 * elements are written.
 */
class SafeContentsSequence
  extends AbstractSequence
{
  public SafeContentsSequence()
  {
    tag = 48;
  }

  @Override
  public void writeTo(AsnWriter writer)
    throws InvalidArgumentException
  {
    AsnWriter inversePair = new AsnWriter();

    for (int i = 0; i < elements.size(); i++)
    {
      if ((elements.get(i) instanceof SafeBag) == true)
      {
        ((SafeBag)elements.get(i)).writeTo(inversePair);
      }
      else
      {
        throw new InvalidArgumentException(222,
          "Type validation error in SafeContents.");
      }
    }

    inversePair.writeTag(tag);
    writer.write(inversePair.toByteArray());
  }

  @Override
  protected Asn1Object newElement()
  {
    return new SafeBag();
  }

}
