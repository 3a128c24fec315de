package VelviMex;

/**
 * Reads a PKCS#7 ContentInfo (DER, or PEM/base64 text).
 */
class Pkcs7Parser
{
  public CertificateSequence contentInfo = null;

  public void decode(byte[] data)
  {
    // A fresh sequence on each call, so nothing from an earlier decode remains.
    contentInfo = new CertificateSequence();
    contentInfo.decode(CertUtils.toDer(data));
    // A bare certificate is no ContentInfo: it holds no SignedData of its own.
    if (contentInfo.signature.length > 0) contentInfo.content = null;
  }
}
