/*
 * Reads one block between beginBlock and endBlock under a size limit: the header, then the field
 * set, then a byte array as data, which starts empty.
 */
package VelviMex;

class SerialBlock
{
  public SerialBlock()
  {
    headerBlock = new BlockHeader();
    bodyBlock = new FieldSet();
    data = EmptyBytes.EMPTY;
  }

  public BlockHeader headerBlock;
  public FieldSet bodyBlock;
  public byte[] data;

  public void readFrom(BinaryReader reader, int sizeLimit)
  {
    reader.beginBlock(sizeLimit);
    headerBlock.read(reader);
    bodyBlock.read(reader);
    data = reader.readBytes();
    reader.endBlock();
  }
}
