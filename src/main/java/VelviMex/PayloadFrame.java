/*
 * Holds a record-state header, a footer and the raw payload. writeTo fills these from a reader
 * inside a tagged section of dataLength, and keeps the remaining bytes as the payload.
 */
package VelviMex;

class PayloadFrame
{
  public RecordState header;
  public FieldSet footer;
  public byte[] payload;
  
  PayloadFrame()
  {
    header = new RecordState();
    footer = new FieldSet();
    payload = EmptyBytes.EMPTY;
  }
  
  public void writeTo(BinaryReader reader, int dataLength)
  {
    reader.beginTagged(dataLength);
    header.read(reader);
    footer.read(reader);
    payload = reader.readRemaining();
    reader.endTagged();
  }
}
