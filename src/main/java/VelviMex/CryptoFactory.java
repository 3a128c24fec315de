/*
 * Maps an XML Signature digest method URI to a Digest set to the matching algorithm, failing with
 * DigestAlgorithmException for an unknown URI or an algorithm that cannot be set.
 */
package VelviMex;

/**
 * Digests by their XML Signature method URI.
 */
class CryptoFactory
{
  static Digest getInstance(String methodUri) throws DigestAlgorithmException
  {
    String uri = methodUri == null ? "" : methodUri.toLowerCase();
    // Matched by suffix, case-insensitively, so "...#SHA256" gives SHA256; a null URI becomes
    // empty text and matches none.
    String name = uri.endsWith("#sha1") ? "SHA1" : uri.endsWith("#sha224") ? "SHA224" : uri.endsWith("#sha256") ? "SHA256"
      : uri.endsWith("#sha384") ? "SHA384" : uri.endsWith("#sha512") ? "SHA512" : uri.endsWith("#md5") ? "MD5" : null;
    if (name == null) throw new DigestAlgorithmException("Unsupported digest method: " + methodUri);
    try
    {
      Digest d = new Digest();
      d.setAlgorithm(name);
      return d;
    }
    catch (CryptoException e)
    {
      // A CryptoException from setAlgorithm is rethrown as the digest error kind, keeping only its
      // message.
      throw new DigestAlgorithmException(e.getMessage());
    }
  }
}
