package VelviMex;

/**
 * Body of a {@link MessageFrame}: the element carried as the parameters of its header, kept as
 * encoded. An empty body writes nothing.
 */
class BodyBlock
{
  public byte[] encoded = EmptyBytes.EMPTY;

  public void read(BinaryReader reader)
  {
    // With no more input the body is empty, and write then emits zero bytes.
    encoded = reader.hasMore() ? reader.readElement() : EmptyBytes.EMPTY;
  }

  public void write(BinaryWriter writer)
  {
    writer.writeRawBytes(encoded);
  }
}
