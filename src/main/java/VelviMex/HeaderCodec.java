package VelviMex;

/**
 * First part of the header/body SEQUENCE: one element, kept as read.
 */
class HeaderCodec extends AsnElement
{
  /**
   * Decoding sets nothing but the tag; other fields stay as AsnElement left them.
   */
  @Override
  protected void decodeContent()
  {
    // keeps the tag it was read with, so it is written back the same
    tag = parsedTag;
  }
}
