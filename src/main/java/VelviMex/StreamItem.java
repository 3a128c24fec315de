package VelviMex;

/**
 * A recipient entry of a {@link StreamRecord} (a RecipientInfo choice), kept as its encoded element.
 */
class StreamItem
{
  public byte[] encoded = EmptyBytes.EMPTY;

  public void readFrom(BinaryReader reader)
  {
    encoded = reader.readElement();
  }
}
