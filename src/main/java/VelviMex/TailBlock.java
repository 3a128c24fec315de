package VelviMex;

/**
 * Last part of the block codec: an OCTET STRING element, kept as read.
 */
class TailBlock extends AsnElement
{
  public TailBlock()
  {
    // Tag 4 is the universal OCTET STRING tag; it is only the starting value, and decodeContent
    // replaces it.
    tag = 4;
  }

  @Override
  protected void decodeContent()
  {
    // keeps the tag it was read with, so it is written back the same
    tag = parsedTag;
  }
}
