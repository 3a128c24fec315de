package VelviMex;

/**
 * Key material handed to a cipher codec.
 */
public class CipherKey
{
  /**
   * Starts as the shared empty array rather than null.
   */
  public byte[] key = EmptyBytes.EMPTY;
}
