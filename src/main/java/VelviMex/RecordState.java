/*
 * Holds a versioned record read from a BinaryReader: between beginRecord and endRecord it reads
 * the version int, then the header, then the body, in that order.
 */
package VelviMex;

class RecordState
{
  public RecordState()
  {
    version = 0;
    header = new RecordHeader();
    body = new EntryTable(49);
  }

  public int version;
  public RecordHeader header;
  public EntryTable body;

  public void read(BinaryReader reader)
  {
    readFrom(reader);
  }

  public void readFrom(BinaryReader reader)
  {
    reader.beginRecord();
    version = reader.readInt();
    header.read(reader);
    body.read(reader);
    reader.endRecord();
  }
}
