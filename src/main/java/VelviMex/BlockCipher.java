package VelviMex;

/**
 * Base of the block ciphers: block size in bits, direction and round count, and the chained
 * engine over the cipher.
 */
public abstract class BlockCipher
{
  protected int direction = 1;
  /**
   * The engine takes the direction and rounds as they are when initEngine is called, so set them
   * first.
   */
  protected int rounds = 32;

  /** The block size in bits. */
  public int getBlockSize()
  {
    return 64;
  }

  public void setDirection(int direction)
  {
    this.direction = direction;
  }

  public void setRounds(int rounds)
  {
    this.rounds = rounds;
  }

  /**
   * Starts a CBC engine ({@link BlockEngine}) over this cipher with the direction and rounds set:
   * key keys the cipher, chain is the value the chaining starts from.
   */
  public abstract BlockEngine initEngine(byte[] key, byte[] chain) throws CryptoException;
}
