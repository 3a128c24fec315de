package VelviMex;

/**
 * Base of the ciphers that take their input in pieces: processBytes hands on the bytes, doFinal
 * gives the result and starts over, reset drops what was handed on.
 */
public abstract class CipherBase
{
  /** The offset the subclass is made with (CipherBlockStream: half the block size). */
  protected int offset;

  protected CipherBase()
  {
  }

  public abstract void reset() throws CryptoException;

  /**
   * Nothing comes out until doFinal.
   */
  protected abstract void processBytes(byte[] input, int inOff, int inLen) throws CryptoException;

  /**
   * Gives the result for all input since the last reset or doFinal, then starts over.
   */
  protected abstract byte[] doFinal() throws CryptoException;
}
