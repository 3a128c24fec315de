package VelviMex;

/**
 * Key agreement details of an XML Encryption 1.1 EncryptedKey (ECDH-ES with ConcatKDF or HKDF).
 */
class KeyAgreementParams
{
  /**
   * Every field starts as "" and keyLength as 0, so details that were never set read as empty, not
   * null.
   */
  public String salt = "", info = "", publicKey = "", issuerName = "", serialNumber = "";
  public String subjectKeyIdentifier = "", encryptionAlgorithm = "", agreementAlgorithm = "";
  public String keyDerivationAlgorithm = "", algorithmId = "", partyUInfo = "", partyVInfo = "";
  public String suppPubInfo = "", suppPrivInfo = "", prfAlgorithm = "", digestAlgorithm = "", namedCurve = "";
  public int keyLength = 0;
}
