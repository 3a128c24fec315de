package VelviMex;

import java.util.Vector;

/**
 * The constructed kind of a {@link MessageUnion}: the elements inside the tagged element, each
 * kept as encoded.
 */
class CompoundMessage
{
  public Vector<byte[]> parts = new Vector<byte[]>();

  public void readFrom(BinaryReader reader, int tag)
  {
    // enter and leave bracket the tagged element. Each element inside is kept as its own encoded
    // bytes.
    reader.enter(tag);
    while (reader.hasMore())
    {
      parts.add(reader.readElement());
    }
    reader.leave();
  }
}
