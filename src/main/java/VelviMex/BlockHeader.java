package VelviMex;

/**
 * First element of a SerialBlock, kept as encoded (tag, length and content).
 */
class BlockHeader
{
  /**
   * Starts empty rather than null, so its length can be read before read is called.
   */
  public byte[] encoded = EmptyBytes.EMPTY;

  public BlockHeader()
  {
  }

  public void read(BinaryReader reader)
  {
    encoded = reader.readElement();
  }
}
