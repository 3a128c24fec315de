package VelviMex;

/**
 * Part of a {@link SequenceMessage}: one element, kept with the tag it was decoded with.
 */
class BodyPart extends AsnElement
{
  @Override
  protected void decodeContent()
  {
    // Keeping the read tag lets the element be written back with its original tag.
    tag = parsedTag;
  }
}
