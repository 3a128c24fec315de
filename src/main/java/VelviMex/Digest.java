package VelviMex;

/**
 * Message digest (see {@link HashAlgorithm}) with the algorithm set after construction.
 */
public class Digest extends HashAlgorithm
{
  public Digest()
  {
  }

  public void setAlgorithm(String name) throws CryptoException
  {
    setName(name);
  }

  /** Adds data; with last set the hash is completed. */
  public void update(byte[] b, boolean last)
  {
    if (last)
    {
      // After a last update, finish returns the hashValue set here rather than completing again.
      transformFinalBlock(b, 0, b.length);
    }
    else
    {
      transformBlock(b, 0, b.length, null, 0);
    }
  }

  public void update(byte[] b)
  {
    update(b, false);
  }

  /** The hash of what was added (completing it when needed). */
  public byte[] finish()
  {
    // Completes only when no last update has done so.
    if (hashValue == null)
    {
      hashValue = doFinal();
    }
    byte[] result = hashValue;
    // Reset after the result is taken, so the next update starts a new hash.
    initialize();
    return result;
  }

  public byte[] digest()
  {
    return finish();
  }

  /** The hash of in alone. */
  public byte[] hash(byte[] in)
  {
    byte[] result = computeHash(in);
    initialize();
    return result;
  }

  /** Starts a new hash. */
  @Override
  public void reset()
  {
    super.reset();
    // Cleared so a later finish completes the new hash instead of returning the old one.
    hashValue = null;
  }

  /** The digest size in bytes of the named algorithm. */
  public static int getSize(String name) throws CryptoException
  {
    // getHashSize is in bits: a 256-bit hash gives 32.
    return new HashAlgorithm(name).getHashSize() / 8;
  }
}
