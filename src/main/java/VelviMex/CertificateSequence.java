package VelviMex;

/**
 * SEQUENCE read as an X.509 Certificate { tbsCertificate, signatureAlgorithm, signature } or, when
 * it starts with an object identifier, as a PKCS#7 ContentInfo whose SignedData certificates are
 * kept in {@link #content}. The parts are read from the content once it is decoded.
 */
class CertificateSequence extends AsnSequence
{
  /** Parts of the to-be-signed certificate. */
  static class Tbs
  {
    public Version version = new Version();
    public Bytes serialNumber = new Bytes();
    public NameHolder issuer = new NameHolder();
    public Validity validity = new Validity();
    public NameHolder subject = new NameHolder();
    /** The encoded SubjectPublicKeyInfo. */
    public byte[] subjectPublicKeyInfo = EmptyBytes.EMPTY;
    public Extensions extensions = new Extensions();
  }

  static class Version
  {
    public AsnElement value = new AsnInteger();
  }

  static class Bytes
  {
    public byte[] bytes = EmptyBytes.EMPTY;
  }

  static class NameHolder
  {
    /** The encoded Name. */
    public byte[] name = EmptyBytes.EMPTY;
  }

  static class Time
  {
    /** 23 UTCTime or 24 GeneralizedTime. */
    public int type = 23;
    public String value = "";
  }

  static class Validity
  {
    public Time notBefore = new Time();
    public Time notAfter = new Time();
  }

  static class Extensions
  {
    public boolean present = false;
    /** The encoded Extensions SEQUENCE. */
    public byte[] content = EmptyBytes.EMPTY;
  }

  static class AlgorithmHolder
  {
    public FieldSet algorithm = new FieldSet();
  }

  public Tbs tbsCertificate = new Tbs();
  public AlgorithmHolder signatureAlgorithm = new AlgorithmHolder();
  public byte[] signature = EmptyBytes.EMPTY;
  /** The SignedData of a ContentInfo (empty for a certificate, null for other content). */
  public SignedData content = new SignedData();

  @Override
  protected void decodeContent()
  {
    BinaryReader reader = new BinaryReader(encoded);
    // Tag 6 is OBJECT IDENTIFIER: a ContentInfo, not a certificate.
    if (reader.peekTag() == 6)
    {
      String type = reader.readOid();
      // Only SignedData content is kept. Any other type leaves null.
      content = null;
      if (type.equals("1.2.840.113549.1.7.2") && reader.hasMore())
      {
        // The SignedData sits inside the [0] EXPLICIT wrapper.
        reader.enter(0xA0);
        content = new SignedData();
        content.read(reader);
        reader.leave();
      }
      // In the ContentInfo case the certificate fields keep their defaults.
      return;
    }
    reader.beginSequence();
    // The version is optional; when absent (v1) the default value stays.
    if (reader.peekTag() == 0xA0)
    {
      reader.enter(0xA0);
      ((AsnInteger)tbsCertificate.version.value).value = reader.readInt();
      reader.leave();
    }
    tbsCertificate.serialNumber.bytes = reader.readBytes();
    // The inner signature algorithm is read and dropped. Only the outer one, read at the end, is
    // kept.
    new FieldSet().read(reader);
    // The whole encoded Name is kept for later formatting or comparing.
    tbsCertificate.issuer.name = reader.readElement();
    reader.beginSequence();
    readTime(reader, tbsCertificate.validity.notBefore);
    readTime(reader, tbsCertificate.validity.notAfter);
    reader.endSequence();
    tbsCertificate.subject.name = reader.readElement();
    tbsCertificate.subjectPublicKeyInfo = reader.readElement();
    // The optional issuer and subject unique IDs are skipped. Only [3] extensions are kept.
    while (reader.hasMore())
    {
      int tag = reader.peekTag();
      if (tag == 0xA3)
      {
        reader.enter(tag);
        tbsCertificate.extensions.present = true;
        tbsCertificate.extensions.content = reader.readElement();
        reader.leave();
      }
      else
      {
        reader.readElement();
      }
    }
    reader.endSequence();
    signatureAlgorithm.algorithm.read(reader);
    signature = reader.readBytes();
  }

  private static void readTime(BinaryReader reader, Time time)
  {
    // The tag is kept so that parsing later picks the UTCTime or GeneralizedTime form.
    time.type = reader.peekTag();
    time.value = reader.readText();
  }
}
