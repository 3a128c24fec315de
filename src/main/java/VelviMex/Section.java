package VelviMex;

import java.util.Vector;

/**
 * Named entry of an {@link EntryTable}, laid out as an attribute: SEQUENCE { type OBJECT
 * IDENTIFIER, values SET OF encoded value }.
 */
class Section
{
  public String name = null;
  public Vector<byte[]> data = new Vector<byte[]>();

  public void readFrom(BinaryReader reader)
  {
    reader.beginSequence();
    name = reader.readOid();
    // 0x31 is the DER tag of a SET.
    reader.enter(0x31);
    while (reader.hasMore())
    {
      // Each value is kept as its whole element, tag and length included.
      data.add(reader.readElement());
    }
    reader.leave();
    reader.endSequence();
  }

  public void writeTo(BinaryWriter writer)
  {
    writer.beginSequence();
    writer.writeOid(name);
    writer.beginWrite(0x31);
    for (int i = 0; i < data.size(); i++)
    {
      // Values go out exactly as stored, so each must already be a complete encoded element.
      writer.writeRawBytes(data.get(i));
    }
    writer.endWrite();
    writer.endSequence();
  }
}
