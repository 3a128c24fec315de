package VelviMex;

/**
 * Base of the block ciphers: block size in bits, direction and round count.
 */
public class BlockCipher
{
  protected int direction = 1;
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
}
