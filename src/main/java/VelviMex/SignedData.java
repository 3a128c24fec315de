package VelviMex;

/**
 * PKCS#7 SignedData { version, digestAlgorithms, contentInfo, [0] certificates, [1] crls,
 * signerInfos }; the certificates are kept.
 */
class SignedData
{
  public ExtendedCertificatesSequence certificates = new ExtendedCertificatesSequence();

  public void read(BinaryReader reader)
  {
    reader.beginSequence();
    // Version, digestAlgorithms and contentInfo are read and dropped.
    reader.readInt();
    reader.readElement();
    reader.readElement();
    // 0xA0 is the context tag [0]: the certificates are optional; crls and signerInfos are not
    // read.
    if (reader.hasMore() && reader.peekTag() == 0xA0)
    {
      certificates.decode(reader.readElement());
    }
    reader.endSequence();
  }
}
