package VelviMex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Hashtable;

/**
 * The key of a loaded store, with its attributes.
 */
class StoreKeyEntry
{
  /**
   * Raw table; StoreReader.select puts the chosen alias here under "alias".
   */
  public Hashtable attributes = new Hashtable();
  PublicKey publicKey = null;
  PrivateKey privateKey = null;

  public boolean hasPrivateKey()
  {
    return privateKey != null;
  }

  /** The encoded SubjectPublicKeyInfo (empty when there is no public key). */
  public byte[] getPublicKeyBytes()
  {
    // Key.getEncoded can return null when the key has no encoding.
    return publicKey == null ? EmptyBytes.EMPTY : publicKey.getEncoded();
  }
}
