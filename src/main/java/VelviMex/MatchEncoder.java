package VelviMex;

/**
 * Second part of the filter chain SEQUENCE: one element, kept as read.
 */
class MatchEncoder extends AsnElement
{
  @Override
  protected void decodeContent()
  {
    // keeps the tag it was read with, so it is written back the same
    tag = parsedTag;
  }
}
