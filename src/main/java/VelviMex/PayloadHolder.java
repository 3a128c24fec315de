package VelviMex;

/**
 * Message imprint of a time-stamp token: SEQUENCE { hashAlgorithm AlgorithmIdentifier,
 * hashedMessage OCTET STRING }.
 */
class PayloadHolder
{
  public FieldSet algorithm = new FieldSet();
  public byte[] digest = EmptyBytes.EMPTY;

  /**
   * Reads the SEQUENCE fields in order, the algorithm before the digest.
   */
  public void readFrom(BinaryReader reader)
  {
    reader.beginSequence();
    algorithm.read(reader);
    digest = reader.readBytes();
    reader.endSequence();
  }
}
