/*
 * Holds a header, a body and a footer; the body travels as the header's value bytes, not directly
 * in the sequence. readFrom parses the body from those bytes only when they are non-empty. writeTo
 * serializes the body first so the header can carry it.
 */
package VelviMex;

class MessageFrame
{
  public FieldSet header;
  public BodyBlock body;
  public FieldSet footer;
  
  MessageFrame()
  {
    header = new FieldSet();
    body = new BodyBlock();
    footer = new FieldSet();
  }
  
  public void readFrom(BinaryReader reader)
  {
    reader.beginSequence();
    header.read(reader);
    if ((header.value != null) && (header.value.length > 0))
    {
      BinaryReader bodyReader = new BinaryReader(header.value);
      body.read(bodyReader);
    }
    footer.read(reader);
    reader.endSequence();
  }
  
  public void writeTo(BinaryWriter writer)
  {
    BinaryWriter bodyWriter = new BinaryWriter();
    body.write(bodyWriter);
    writer.beginSequence();
    // Overwrites any value set on the header earlier.
    header.value = bodyWriter.toByteArray();
    header.write(writer);
    footer.write(writer);
    writer.endSequence();
  }
}
