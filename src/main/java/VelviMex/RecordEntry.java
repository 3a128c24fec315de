package VelviMex;

import java.util.Vector;

/**
 * Extension record: SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }.
 */
class RecordEntry
{
  public String oid = "";
  public boolean critical = false;
  public byte[] value = EmptyBytes.EMPTY;

  public void readFrom(BinaryReader reader)
  {
    reader.beginSequence();
    oid = reader.readOid();
    // Tag 1 is the universal BOOLEAN tag. When it is absent, critical stays as it was.
    if (reader.peekTag() == 1)
    {
      critical = reader.readBoolean();
    }
    value = reader.readBytes();
    reader.endSequence();
  }

  /** Reads the extensions held in the element with the given tag into the list. */
  public static void readAll(BinaryReader reader, int tag, Vector<RecordEntry> list)
  {
    // Every element inside the tagged one must be an extension. leave closes the element that
    // enter opened.
    reader.enter(tag);
    while (reader.hasMore())
    {
      RecordEntry entry = new RecordEntry();
      entry.readFrom(reader);
      list.add(entry);
    }
    reader.leave();
  }
}
