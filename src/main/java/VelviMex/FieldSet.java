package VelviMex;

/**
 * AlgorithmIdentifier-shaped record: SEQUENCE { OBJECT IDENTIFIER, parameters OPTIONAL }. The
 * parameters are kept as their encoded element.
 */
public class FieldSet
{
  public String oid = "";
  public byte[] value = null;

  public FieldSet()
  {
  }

  public void read(BinaryReader reader)
  {
    reader.beginSequence();
    oid = reader.readOid();
    // The parameters are optional: when none are left in the sequence, value is null.
    value = reader.hasMore() ? reader.readElement() : null;
    reader.endSequence();
  }

  public void decode(BinaryReader reader)
  {
    read(reader);
  }

  public void write(BinaryWriter writer)
  {
    writer.beginSequence();
    writer.writeOid(oid);
    // A null and an empty value both write no parameters.
    if (value != null && value.length > 0)
    {
      writer.writeRawBytes(value);
    }
    writer.endSequence();
  }

  public void encode(BinaryWriter writer)
  {
    write(writer);
  }
}
