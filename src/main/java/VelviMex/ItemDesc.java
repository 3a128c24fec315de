package VelviMex;

/**
 * One entry of an {@link ItemList}, kept as its encoded element.
 */
class ItemDesc
{
  /**
   * Empty until readFrom puts the reader's next element here.
   */
  public byte[] encoded = EmptyBytes.EMPTY;

  public void readFrom(BinaryReader reader)
  {
    encoded = reader.readElement();
  }
}
