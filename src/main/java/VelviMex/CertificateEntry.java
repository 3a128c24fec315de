package VelviMex;

/**
 * A certificate held by a {@link CertificateStore}, with its subject.
 */
class CertificateEntry
{
  public CertificateChoice certificate = null;
  public String subject = "";
  public String label = "";
  /** Set for a certificate made for a store holding only a key. */
  public boolean generated = false;

  public CertificateEntry()
  {
  }

  public String getThumbprintMD5()
  {
    // Computed anew on each call over the whole encoded certificate, as lower-case hex.
    return CertUtils.hash("MD5", certificate.getEncoded());
  }

  public String getThumbprintSHA1()
  {
    return CertUtils.hash("SHA1", certificate.getEncoded());
  }

  public String getThumbprintSHA256()
  {
    return CertUtils.hash("SHA256", certificate.getEncoded());
  }
}
