package VelviMex;

/**
 * Optional last part of the filter chain: a SEQUENCE, kept as read.
 */
class LengthEncoder extends AsnElement
{
  public LengthEncoder()
  {
    // 48 (0x30) is the constructed SEQUENCE tag, used until a read replaces it.
    tag = 48;
  }

  @Override
  protected void decodeContent()
  {
    // keeps the tag it was read with, so it is written back the same
    tag = parsedTag;
  }
}
