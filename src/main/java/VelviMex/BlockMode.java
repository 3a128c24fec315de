package VelviMex;

/**
 * Block mode engine under the name the DES mode uses (see {@link BlockCipherBase}).
 */
abstract class BlockMode extends BlockCipherBase
{
  protected BlockMode(byte[] iv, int blockSize, int ivSize, int mode, int p2, int p3)
  {
    // All six arguments go to the base unchanged; this class adds nothing.
    super(iv, blockSize, ivSize, mode, p2, p3);
  }
}
