package VelviMex;

/**
 * Last part of a {@link SequenceMessage}: one element, kept with the tag it was decoded with;
 * made from a header, it starts with that header's tag.
 */
class TrailerPart extends AsnElement
{
  public TrailerPart()
  {
  }

  public TrailerPart(AsnHeader header)
  {
    tag = header.tag;
  }

  @Override
  protected void decodeContent()
  {
    tag = parsedTag;
  }
}
