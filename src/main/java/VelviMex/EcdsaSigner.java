package VelviMex;

/**
 * Signer of {@link KeyStoreEngine}'s API for EC keys (ECDSA, signature as r || s as XML
 * Signature writes it) and EdDSA keys (which sign the given bytes themselves).
 */
class EcdsaSigner extends KeyStoreEngine
{
  EcdsaSigner(Object owner, Object context)
  {
    super(null, context);
  }

  @Override
  public void sign()
  {
    String alg = KeyStoreEngine.privateKey(key).getAlgorithm();
    // EC signs the input as given, with no hashing, and gives r || s at fixed width. Other
    // algorithms sign by their own name.
    signature = signWith(alg.equals("EC") ? "NONEwithECDSAinP1363Format" : alg, input);
  }

  @Override
  public boolean verify()
  {
    String alg = KeyStoreEngine.publicKey(verificationKey).getAlgorithm();
    // The hash name loses its dashes, so "SHA-256" gives "SHA256withECDSAinP1363Format".
    return verifyWith(alg.equals("EC") ? hash.replace("-", "") + "withECDSAinP1363Format" : alg);
  }
}
