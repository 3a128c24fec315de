package VelviMex;

/**
 * An OpenPGP key packet with its signatures, as checked by a {@link KeyVerifier}.
 */
class SignedKey
{
  /**
   * Never null to begin with.
   */
  public byte[] encoded = EmptyBytes.EMPTY;
}
