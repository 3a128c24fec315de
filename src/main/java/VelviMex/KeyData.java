package VelviMex;

/**
 * Accuracy of a time-stamp token: SEQUENCE { seconds INTEGER OPTIONAL, millis [0] OPTIONAL,
 * micros [1] OPTIONAL }.
 */
class KeyData
{
  public int seconds = 0;
  public int millis = 0;
  public int micros = 0;

  public void readFrom(BinaryReader reader)
  {
    reader.beginSequence();
    while (reader.hasMore())
    {
      // The tag is peeked before reading so it can pick the field. Any tag other than 0x80 or 0x81
      // goes to seconds, and absent fields stay 0.
      int tag = reader.peekTag();
      int value = reader.readInt();
      if (tag == 0x80) millis = value;
      else if (tag == 0x81) micros = value;
      else seconds = value;
    }
    reader.endSequence();
  }
}
