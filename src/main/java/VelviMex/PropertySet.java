package VelviMex;

import java.util.Vector;

/**
 * The numbered properties at the end of a {@link RecordHeader}, each laid out as an id byte, a
 * length byte and that many value bytes, up to the end of the data.
 */
class PropertySet
{
  private Vector<Property> items = new Vector<Property>();

  public void read(ByteCodec reader)
  {
    items.clear();
    while (reader.remaining() > 0)
    {
      int id = reader.readByte() & 0xFF;
      // The length byte is read as unsigned, so a value holds 0 to 255 bytes.
      items.add(new Property(id, reader.readBytes(reader.readByte() & 0xFF)));
    }
  }

  public byte[] toBytes()
  {
    ByteCodec writer = new ByteCodec();
    for (int i = 0; i < items.size(); i++)
    {
      Property p = items.get(i);
      writer.writeByte(p.id);
      // The length is written as one byte, so a value must be at most 255 bytes to read back.
      writer.writeByte(p.value.length);
      writer.writeBytes(p.value);
    }
    return writer.toByteArray();
  }

  public boolean contains(int id)
  {
    return get(id) != null;
  }

  /** The first property with the id, or null. */
  public Property get(int id)
  {
    // A linear search; with duplicate ids, the one read first is returned.
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).id == id) return items.get(i);
    }
    return null;
  }
}
