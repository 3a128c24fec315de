/*
 * Fills a KeyAgreementParams from the element start and end callbacks for an encrypted key that
 * uses key agreement, in the element vocabulary of XML Encryption. startElement raises a boolean
 * flag for each enclosing element and reads Algorithm, URI and KDF attributes. endElement clears
 * the flags and reads element text through getText. Most values are stored only when the required
 * chain of ancestor flags is set, so the same element name elsewhere in the document is ignored.
 * The flags are plain booleans, not depth counters, so the end of any element of a given name
 * clears its flag.
 */
package VelviMex;

class KeyInfoParser
  extends XmlContentHandler
{
  /**
   * Receives every parsed value; a field whose element never matches keeps the value it had on
   * construction.
   */
  public KeyAgreementParams result = new KeyAgreementParams();
  private boolean inEncryptedKey = false;
  private boolean inEncryptionMethod = false;
  private boolean inKeyInfo = false;
  private boolean inAgreementMethod = false;
  private boolean inKeyDerivationMethod = false;
  private boolean inConcatKdfParams = false;
  private boolean inHkdfParams = false;
  private boolean inOriginatorKeyInfo = false;
  private boolean inKeyValue = false;
  private boolean inEcKeyValue = false;
  private boolean inRecipientKeyInfo = false;
  private boolean inX509Data = false;
  private boolean inX509IssuerSerial = false;
  
  public KeyInfoParser(Object arg0, Object arg1)
  {
    super(arg0, arg1);
  }
  
  @Override
  public void endElement(String uri, String ln, String n, boolean ns)
  {
    if (ln.equals("EncryptedKey")) {
      this.inEncryptedKey = false;
    } else if (ln.equals("EncryptionMethod")) {
      this.inEncryptionMethod = false;
    } else if (ln.equals("KeyInfo")) {
      this.inKeyInfo = false;
    } else if (ln.equals("AgreementMethod")) {
      this.inAgreementMethod = false;
    } else if (ln.equals("KeyDerivationMethod")) {
      this.inKeyDerivationMethod = false;
    } else if (ln.equals("ConcatKDFParams")) {
      this.inConcatKdfParams = false;
    } else if (ln.equals("HKDFParams")) {
      this.inHkdfParams = false;
    } else if (ln.equals("Salt")) {
      // Salt, Info and KeyLength are taken only inside HKDFParams, without checking the outer
      // EncryptedKey chain; KeyLength text is converted by ByteUtils.toInt.
      if (this.inHkdfParams) {
        this.result.salt = getText();
      }
    } else if (ln.equals("Info")) {
      if (this.inHkdfParams) {
        this.result.info = getText();
      }
    } else if (ln.equals("KeyLength")) {
      if (this.inHkdfParams) {
        this.result.keyLength = ByteUtils.toInt(getText());
      }
    } else if (ln.equals("OriginatorKeyInfo")) {
      this.inOriginatorKeyInfo = false;
    } else if (ln.equals("KeyValue")) {
      this.inKeyValue = false;
    } else if (ln.equals("ECKeyValue")) {
      this.inEcKeyValue = false;
    } else if (ln.equals("PublicKey")) {
      // A public key is taken from PublicKey only under ECKeyValue inside KeyValue of the
      // originator's key info, within the agreement method of an encrypted key.
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inOriginatorKeyInfo) && (this.inKeyValue) && (this.inEcKeyValue)) {
        this.result.publicKey = getText();
      }
    } else if (ln.equals("DEREncodedKeyValue")) {
      // DEREncodedKeyValue needs only the originator chain, not KeyValue or ECKeyValue; it writes
      // the same publicKey field, so whichever of the two ends last wins.
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inOriginatorKeyInfo)) {
        this.result.publicKey = getText();
      }
    } else if (ln.equals("RecipientKeyInfo")) {
      this.inRecipientKeyInfo = false;
    } else if (ln.equals("X509Data")) {
      this.inX509Data = false;
    } else if (ln.equals("X509IssuerSerial")) {
      this.inX509IssuerSerial = false;
    } else if (ln.equals("X509IssuerName")) {
      // Issuer name and serial number require the full recipient chain down to X509IssuerSerial.
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inRecipientKeyInfo) && (this.inX509Data) && (this.inX509IssuerSerial)) {
        this.result.issuerName = getText();
      }
    } else if (ln.equals("X509SerialNumber")) {
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inRecipientKeyInfo) && (this.inX509Data) && (this.inX509IssuerSerial)) {
        this.result.serialNumber = getText();
      }
    } else if ((ln.equals("X509SKI")) && (this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inRecipientKeyInfo) && 
      (this.inX509Data)) {
      // X509SKI is read under X509Data of the recipient key info; X509IssuerSerial is not
      // required.
      this.result.subjectKeyIdentifier = getText();
    }
  }
  
  @Override
  public void startElement(String uri, String ln, String n, boolean ns)
  {
    if (ln.equals("EncryptedKey"))
    {
      this.inEncryptedKey = true;
    }
    else if (ln.equals("EncryptionMethod"))
    {
      this.inEncryptionMethod = true;
      // Only an EncryptionMethod inside EncryptedKey sets encryptionAlgorithm; its flag is raised
      // either way.
      if (this.inEncryptedKey) {
        this.result.encryptionAlgorithm = getAttribute("Algorithm");
      }
    }
    else if (ln.equals("KeyInfo"))
    {
      this.inKeyInfo = true;
    }
    else if (ln.equals("AgreementMethod"))
    {
      this.inAgreementMethod = true;
      if ((this.inEncryptedKey) && (this.inKeyInfo)) {
        this.result.agreementAlgorithm = getAttribute("Algorithm");
      }
    }
    else if (ln.equals("KeyDerivationMethod"))
    {
      this.inKeyDerivationMethod = true;
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod)) {
        this.result.keyDerivationAlgorithm = getAttribute("Algorithm");
      }
    }
    else if (ln.equals("ConcatKDFParams"))
    {
      this.inConcatKdfParams = true;
      // ConcatKDFParams attributes are copied with no ancestor check, so any later such element
      // overwrites the earlier values.
      this.result.algorithmId = getAttribute("AlgorithmID");
      this.result.partyUInfo = getAttribute("PartyUInfo");
      this.result.partyVInfo = getAttribute("PartyVInfo");
      this.result.suppPubInfo = getAttribute("SuppPubInfo");
      this.result.suppPrivInfo = getAttribute("SuppPrivInfo");
    }
    else if (ln.equals("HKDFParams"))
    {
      this.inHkdfParams = true;
    }
    else if (ln.equals("PRF"))
    {
      if (this.inHkdfParams) {
        // The PRF algorithm needs only the HKDFParams flag.
        this.result.prfAlgorithm = getAttribute("Algorithm");
      }
    }
    else if (ln.equals("DigestMethod"))
    {
      // The digest algorithm is taken only for a DigestMethod inside ConcatKDFParams under the
      // full key-derivation chain.
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inKeyDerivationMethod) && (this.inConcatKdfParams)) {
        this.result.digestAlgorithm = getAttribute("Algorithm");
      }
    }
    else if (ln.equals("OriginatorKeyInfo"))
    {
      this.inOriginatorKeyInfo = true;
    }
    else if (ln.equals("KeyValue"))
    {
      this.inKeyValue = true;
    }
    else if (ln.equals("ECKeyValue"))
    {
      this.inEcKeyValue = true;
    }
    else if (ln.equals("NamedCurve"))
    {
      // NamedCurve reads its URI attribute under the same chain that guards PublicKey.
      if ((this.inEncryptedKey) && (this.inKeyInfo) && (this.inAgreementMethod) && (this.inOriginatorKeyInfo) && (this.inKeyValue) && (this.inEcKeyValue)) {
        this.result.namedCurve = getAttribute("URI");
      }
    }
    else if (ln.equals("RecipientKeyInfo"))
    {
      this.inRecipientKeyInfo = true;
    }
    else if (ln.equals("X509Data"))
    {
      this.inX509Data = true;
    }
    else if (ln.equals("X509IssuerSerial"))
    {
      this.inX509IssuerSerial = true;
    }
  }
}
