package VelviMex;

/**
 * A certificate of the originator info ([0] list of a MemberListReader), kept as its encoded element.
 */
class MemberEntry
{
  /**
   * Empty, not null, until read is called.
   */
  public byte[] encoded = EmptyBytes.EMPTY;

  public void read(BinaryReader reader)
  {
    encoded = reader.readElement();
  }
}
