package VelviMex;

/**
 * Response bytes of a status response: SEQUENCE { responseType OBJECT IDENTIFIER, response
 * OCTET STRING }.
 */
class StatusDetails
{
  /**
   * Empty rather than null until decode or a caller sets them.
   */
  public String responseType = "";
  public byte[] response = EmptyBytes.EMPTY;

  public void decode(BinaryReader reader)
  {
    // The reads follow the SEQUENCE order: OID first, then the octet string.
    reader.beginSequence();
    responseType = reader.readOid();
    response = reader.readBytes();
    reader.endSequence();
  }
}
