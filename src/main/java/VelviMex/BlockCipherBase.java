package VelviMex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Block mode engine over a cipher with a small block (8 bytes here): PKCS#5 padding and CBC
 * chaining around a per-block hook that works in place on the working block. Modes 3 and 4
 * decrypt; the other modes encrypt.
 *
 * <p>The subclasses name the working block {@code block}, {@code buffer} or {@code output} (one
 * array), the padding flag {@code usePadding/encrypting/encrypt/paddingEnabled}, the chaining
 * flag {@code useIv/keyed/useInitVector/cbcMode}, the mode {@code mode} or {@code rounds}, and
 * the hook {@code processBlock()} or {@code runCipher()}.
 */
abstract class BlockCipherBase
{
  protected byte[] block;
  protected byte[] buffer;
  protected byte[] output;
  protected int mode;
  protected int rounds;
  protected boolean usePadding, encrypting, encrypt, paddingEnabled;
  protected boolean useIv, keyed, useInitVector, cbcMode;

  private final int blockSize;
  private final byte[] iv;

  protected BlockCipherBase(byte[] iv, int blockSize, int ivSize, int mode, int p2, int p3)
  {
    this.blockSize = blockSize;
    // The IV is cut or zero-padded to ivSize. A null IV gives all zeros, and the caller's array is
    // not kept.
    this.iv = iv == null ? new byte[ivSize] : Arrays.copyOf(iv, ivSize);
    this.mode = mode;
    // rounds mirrors mode for subclasses that read the mode under that name.
    this.rounds = mode;
    // The three names share one array, so writing through any of them writes the working block.
    block = buffer = output = new byte[blockSize];
  }

  /** Works on the working block in place. */
  protected void processBlock() throws Exception
  {
    runCipher();
  }

  protected void runCipher() throws Exception
  {
    throw new InvalidArgumentException(222, "The block mode has no cipher.");
  }

  private boolean decrypting()
  {
    return mode == 3 || mode == 4;
  }

  /** Encrypts or decrypts the whole input (by the mode), padding and chaining as set. */
  public byte[] transform(byte[] input) throws Exception
  {
    boolean padding = usePadding || encrypting || encrypt || paddingEnabled;
    boolean chaining = useIv || keyed || useInitVector || cbcMode;
    byte[] data = input;
    if (!decrypting() && padding)
    {
      // The pad is always 1 to blockSize. Example: 5 bytes get three bytes of 3, and 8 bytes get a
      // whole block of 8s.
      int pad = blockSize - input.length % blockSize;
      data = Arrays.copyOf(input, input.length + pad);
      Arrays.fill(data, input.length, data.length, (byte)pad);
    }
    if (data.length % blockSize != 0)
    {
      throw new InvalidArgumentException(222, "The data length is not a multiple of the block size.");
    }
    byte[] chain = iv.clone();
    CipherEngine.decrypting.set(decrypting());
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    try
    {
      for (int off = 0; off < data.length; off += blockSize)
      {
        System.arraycopy(data, off, block, 0, blockSize);
        if (chaining && !decrypting())
        {
          for (int i = 0; i < blockSize; i++) block[i] ^= chain[i];
        }
        processBlock();
        if (chaining)
        {
          if (decrypting())
          {
            for (int i = 0; i < blockSize; i++) block[i] ^= chain[i];
            // The next chaining value is this ciphertext block. It is taken from data because
            // block was overwritten in place.
            System.arraycopy(data, off, chain, 0, blockSize);
          }
          else
          {
            System.arraycopy(block, 0, chain, 0, blockSize);
          }
        }
        out.write(block, 0, blockSize);
      }
    }
    finally
    {
      // Reset even when the hook throws, so a later call does not inherit the decrypt flag.
      CipherEngine.decrypting.set(Boolean.FALSE);
    }
    byte[] result = out.toByteArray();
    if (decrypting() && padding && result.length > 0)
    {
      int pad = result[result.length - 1] & 0xFF;
      // Only the last byte is read to find the padding length.
      if (pad < 1 || pad > blockSize) throw new InvalidArgumentException(222, "Invalid padding.");
      result = Arrays.copyOf(result, result.length - pad);
    }
    return result;
  }
}
