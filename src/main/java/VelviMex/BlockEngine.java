package VelviMex;

import java.util.Arrays;

/**
 * A block cipher in CBC chaining, made by {@link BlockCipher#initEngine}: each block is XORed with
 * the chaining value and run through the cipher, and the result is the next chaining value.
 * {@link #finish} pads the last bytes (PKCS#5: a whole block of padding when they fill a block),
 * runs them through and ends the engine.
 */
public abstract class BlockEngine
{
  private final int blockSize;
  private final byte[] chain;
  private boolean initialized = true;

  /** blockSize in bytes; the chaining starts from the first blockSize bytes of chain. */
  protected BlockEngine(int blockSize, byte[] chain)
  {
    this.blockSize = blockSize;
    // Copied: a shorter chain is zero-padded, and the caller's array is never changed.
    this.chain = Arrays.copyOf(chain, blockSize);
  }

  /** Runs the cipher on one block in place. */
  protected abstract void cipherBlock(byte[] block);

  /** True until {@link #finish} ends the engine. */
  public boolean isInitialized()
  {
    return initialized;
  }

  /** Chains and enciphers len bytes (whole blocks) of in into out; in and out may be the same. */
  public void process(byte[] in, int off, int len, byte[] out, int outOff) throws CryptoException
  {
    if (!initialized)
    {
      throw new CryptoException("The block engine is finished.");
    }
    if (len % blockSize != 0)
    {
      throw new CryptoException("The data length is not a multiple of the block size.");
    }
    for (int done = 0; done < len; done += blockSize)
    {
      for (int i = 0; i < blockSize; i++)
      {
        // in and out may be the same array, because each block is read into chain before out is
        // written.
        chain[i] ^= in[off + done + i];
      }
      cipherBlock(chain);
      System.arraycopy(chain, 0, out, outOff + done, blockSize);
    }
  }

  /** Pads the last len bytes of in, enciphers them and gives the blocks; the engine is then finished. */
  public byte[] finish(byte[] in, int off, int len) throws CryptoException
  {
    // The pad is 1 to blockSize. Example: with 8-byte blocks, len 8 adds 8 bytes of value 8, and
    // len 5 adds three bytes of 3.
    int pad = blockSize - len % blockSize;
    // copyOfRange may take bytes past len, or zeros past the end of in. The fill then overwrites
    // all of them with the pad value.
    byte[] data = Arrays.copyOfRange(in, off, off + len + pad);
    Arrays.fill(data, len, data.length, (byte) pad);
    process(data, 0, data.length, data, 0);
    initialized = false;
    return data;
  }
}
