package VelviMex;

/**
 * Key of the block codec: an OBJECT IDENTIFIER element, kept as read.
 */
class KeyBlock extends AsnElement
{
  public KeyBlock()
  {
    // 6 is the universal OBJECT IDENTIFIER tag, and it is used until an element is read.
    tag = 6;
  }

  @Override
  protected void decodeContent()
  {
    // keeps the tag it was read with, so it is written back the same
    tag = parsedTag;
  }
}
