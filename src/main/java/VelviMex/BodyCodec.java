package VelviMex;

/**
 * Second part of the header/body SEQUENCE: one element, kept as read.
 */
class BodyCodec extends AsnElement
{
  /**
   * The content is not parsed further; only the tag is carried over.
   */
  @Override
  protected void decodeContent()
  {
    // keeps the tag it was read with, so it is written back the same
    tag = parsedTag;
  }
}
