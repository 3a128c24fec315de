package VelviMex;

/**
 * The single-element kind of a {@link MessageUnion}: the element whose tag was already taken,
 * kept as encoded.
 */
class ScalarMessage
{
  /**
   * Empty until readFrom, which replaces the whole array with the element as read.
   */
  public byte[] encoded = EmptyBytes.EMPTY;

  public void readFrom(BinaryReader reader)
  {
    encoded = reader.readElement();
  }
}
