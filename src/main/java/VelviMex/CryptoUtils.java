package VelviMex;

/**
 * Helpers over {@link HashAlgorithm}.
 */
class CryptoUtils
{
  static HashAlgorithm createHash(String name) throws CryptoException
  {
    return new HashAlgorithm(name);
  }

  /** The hash size in bits. */
  static int getHashSize(HashAlgorithm hash)
  {
    // The size is in bits, not bytes: a SHA-256 hash gives 256.
    return hash.getHashSize();
  }

  static byte[] finishHash(HashAlgorithm hash)
  {
    return hash.getHash();
  }
}
