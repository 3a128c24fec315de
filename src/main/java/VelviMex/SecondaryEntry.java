package VelviMex;

/**
 * A revocation entry (CRL) of the originator info ([1] list of a MemberListReader), kept as its encoded element.
 */
class SecondaryEntry
{
  public byte[] encoded = EmptyBytes.EMPTY;

  public void read(BinaryReader reader)
  {
    // Empty until read, which replaces the whole array with the element as read.
    encoded = reader.readElement();
  }
}
