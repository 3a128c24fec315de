package VelviMex;

/**
 * IssuerSerial record: SEQUENCE { issuer GeneralNames, serialNumber INTEGER }. The issuer is kept
 * as its encoded element.
 */
class ExtraBlock
{
  public byte[] issuer = EmptyBytes.EMPTY;
  public byte[] serialNumber = EmptyBytes.EMPTY;

  public void decode(BinaryReader reader)
  {
    reader.beginSequence();
    // The issuer element is kept with its tag and length, so encode writes it back raw.
    issuer = reader.readElement();
    serialNumber = reader.readBytes();
    reader.endSequence();
  }

  public void encode(BinaryWriter writer)
  {
    writer.beginSequence();
    writer.writeRawBytes(issuer);
    // Tag 2 is INTEGER.
    writer.writeBytes(2, serialNumber);
    writer.endSequence();
  }
}
