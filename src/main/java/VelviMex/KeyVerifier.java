package VelviMex;

/**
 * Checks a key's signature (a self-signature when key and signature are the same packet).
 */
interface KeyVerifier
{
  boolean verify(SignedKey key, SignedKey signature);
}
