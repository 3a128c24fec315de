package VelviMex;

/**
 * A GeneralName (the time-stamp authority's name), kept as its encoded element.
 */
class ExtraData
{
  public byte[] name = EmptyBytes.EMPTY;

  public void readFrom(BinaryReader reader)
  {
    // The whole element is kept, tag and length included.
    name = reader.readElement();
  }
}
