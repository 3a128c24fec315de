package VelviMex;

/**
 * The key pair a certificate is signed with (filled by {@link CertUtils#importKey}).
 */
class SigningKey
{
  /**
   * null until a key is imported.
   */
  KeyPairInfo keys = null;

  public SigningKey()
  {
  }
}
