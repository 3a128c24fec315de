package VelviMex;

/**
 * The optional element after the data of a {@link FrameData}, kept as its encoded element.
 */
class FrameExtension
{
  public byte[] encoded = EmptyBytes.EMPTY;

  public void readFrom(BinaryReader reader)
  {
    // Nothing inside the element is checked here.
    encoded = reader.readElement();
  }
}
