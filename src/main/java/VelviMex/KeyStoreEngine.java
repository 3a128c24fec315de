/*
 * Signs, verifies and RSA-encrypts using keys read from a key store, and exports certificates from
 * a store. Setters fill fields first; sign, verify and finish then read them. Each call to
 * privateKey or publicKey runs openStore again, so keys are not cached between operations. apply
 * and config use the separate options field, not key or verificationKey.
 */
package VelviMex;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Public-key component: signs a digest and verifies a signature with an RSA key, and encrypts
 * (wraps) data with an RSA public key, PKCS#1 v1.5 or OAEP. Keys come from the key store that a
 * {@link KeyStoreOptions} describes, read through {@link CertificateStore}; the algorithms are
 * the JDK's. It also keeps the store settings of {@link KeyStoreConfig}; apply() exports the
 * selected certificate.
 */
class KeyStoreEngine
{
  public boolean initializing = false;

  /**
   * Receives the status message at the end of apply; it may be null.
   */
  protected final ProgressListener owner;
  /**
   * sign uses this name to pick the DigestInfo OID; verify builds the JDK algorithm from it, e.g.
   * "SHA-256" becomes "SHA256withRSA".
   */
  protected String hash = "SHA-1";
  /**
   * Supplies the private key for sign and the public key for finish; verificationKey is used only
   * by verify.
   */
  protected KeyStoreOptions key = null;
  protected KeyStoreOptions verificationKey = null;
  /**
   * The meaning depends on the operation: the precomputed digest for sign, the signature bytes for
   * verify, and the plaintext for finish.
   */
  protected byte[] input = EmptyBytes.EMPTY;
  protected byte[] data = EmptyBytes.EMPTY;
  protected byte[] signature = EmptyBytes.EMPTY;
  protected byte[] result = EmptyBytes.EMPTY;
  private boolean oaep = false;
  private String oaepDigest = "SHA-1";
  private String oaepLabel = "";

  private KeyStoreOptions options = new KeyStoreOptions();
  private byte[] outputBytes = EmptyBytes.EMPTY;
  private boolean encodeOutput = false;
  private boolean includeChain = false;
  private int option = 0;
  private boolean overwrite = false, detached = false, strict = false;
  private String inputFile = "", outputFile = "";

  /**
   * The context argument is not kept.
   */
  KeyStoreEngine(ProgressListener owner, Object context)
  {
    this.owner = owner;
  }

  //********************************************************************
  //  Signing
  //********************************************************************

  /** 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512, 7 MD5. */
  public void setHashAlgorithm(int code)
  {
    // Codes not listed, 5 and 6 among them, throw and leave the current hash unchanged.
    switch (code)
    {
      case 0: hash = "SHA-1"; break;
      case 1: hash = "SHA-224"; break;
      case 2: hash = "SHA-256"; break;
      case 3: hash = "SHA-384"; break;
      case 4: hash = "SHA-512"; break;
      case 7: hash = "MD5"; break;
      default: throw new InvalidArgumentException("Unsupported hash algorithm: " + code);
    }
  }

  public void setKey(KeyStoreOptions value) { key = value; }
  public void setVerificationKey(KeyStoreOptions value) { verificationKey = value; }
  public void setInput(byte[] value) { input = value == null ? EmptyBytes.EMPTY : value; }
  public void setData(byte[] value) { data = value == null ? EmptyBytes.EMPTY : value; }
  public void setOaepEnabled(boolean value) { oaep = value; }
  /**
   * A null or empty digest falls back to SHA-1.
   */
  public void setOaepParams(String digest) { oaepDigest = digest == null || digest.length() == 0 ? "SHA-1" : digest; }
  public void setOaepLabel(String label) { oaepLabel = label == null ? "" : label; }

  /** The signature as a string of byte-valued chars. */
  public String getSignature()
  {
    // ISO-8859-1 maps each byte 0 to 255 to exactly one char, so the string carries the signature
    // bytes unchanged.
    return new String(signature, StandardCharsets.ISO_8859_1);
  }

  public byte[] getResult()
  {
    return result;
  }

  private static final String[][] DIGEST_OIDS = {
    { "SHA-1", "1.3.14.3.2.26" }, { "SHA-224", "2.16.840.1.101.3.4.2.4" }, { "SHA-256", "2.16.840.1.101.3.4.2.1" },
    { "SHA-384", "2.16.840.1.101.3.4.2.2" }, { "SHA-512", "2.16.840.1.101.3.4.2.3" }, { "MD5", "1.2.840.113549.2.5" },
  };

  /** Signs the digest given as input (RSA PKCS#1 v1.5 over its DigestInfo). */
  public void sign()
  {
    DigestInfo info = new DigestInfo();
    // setHashAlgorithm only sets names found in this table, so one entry always matches.
    for (String[] d : DIGEST_OIDS) if (d[0].equals(hash)) info.algorithm.oid = d[1];
    // {5, 0} is the DER encoding of NULL, the parameters of the digest algorithm identifier.
    info.algorithm.value = new byte[] { 5, 0 };
    info.parameters = input;
    BinaryWriter w = new BinaryWriter();
    info.encode(w);
    // NONEwithRSA pads the given bytes with PKCS#1 v1.5 but does not hash them, so the encoded
    // DigestInfo around the caller's digest is signed as it stands.
    signature = signWith("NONEwithRSA", w.toByteArray());
  }

  protected byte[] signWith(String algorithm, byte[] bytes)
  {
    try
    {
      Signature s = Signature.getInstance(algorithm);
      s.initSign(privateKey(key));
      s.update(bytes);
      return s.sign();
    }
    catch (InvalidArgumentException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "Signing failed: " + InvalidArgumentException.describe(e));
    }
  }

  /** Checks the signature given as input over the data. */
  public boolean verify()
  {
    // Unlike sign, verify hashes the data itself and checks input as the signature.
    return verifyWith(hash.replace("-", "") + "withRSA");
  }

  protected boolean verifyWith(String algorithm)
  {
    try
    {
      Signature s = Signature.getInstance(algorithm);
      s.initVerify(publicKey(verificationKey));
      s.update(data);
      return s.verify(input);
    }
    catch (java.security.SignatureException e)
    {
      return false;
    }
    catch (InvalidArgumentException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "Verification failed: " + InvalidArgumentException.describe(e));
    }
  }

  /** Encrypts the input with the key's public key. */
  public void finish()
  {
    try
    {
      Cipher c = Cipher.getInstance(oaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
      if (oaep)
      {
        // The same digest name serves both the OAEP hash and MGF1.
        String digest = HashAlgorithm.jdkName(oaepDigest);
        // An empty label uses the default empty PSource; any other label is encoded as UTF-8
        // bytes.
        c.init(Cipher.ENCRYPT_MODE, publicKey(key), new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest),
          oaepLabel.length() == 0 ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(oaepLabel.getBytes(StandardCharsets.UTF_8))));
      }
      else
      {
        c.init(Cipher.ENCRYPT_MODE, publicKey(key));
      }
      result = c.doFinal(input);
    }
    catch (InvalidArgumentException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "Encryption failed: " + InvalidArgumentException.describe(e));
    }
  }

  //********************************************************************
  //  Keys
  //********************************************************************

  private static boolean isFileType(int type)
  {
    // Store types whose store path is read as a file.
    return type == 2 || type == 4 || type == 6 || type == 8 || type == 11 || type == 13 || type == 14
      || type == 16 || type == 18 || type == 21;
  }

  /** The store the options describe, loaded, with the certificate of the subject selected. */
  static CertificateStore openStore(KeyStoreOptions options)
  {
    if (options == null) throw new InvalidArgumentException(0, "No key store was given.");
    try
    {
      int type = options.getStoreType();
      byte[] bytes;
      // Encoded bytes take precedence over the configured type: text containing a PEM key or
      // certificate marker is loaded as type 7, anything else as type 12.
      if (options.getEncoded().length > 0)
      {
        String text = new String(options.getEncoded(), StandardCharsets.US_ASCII);
        bytes = options.getEncoded();
        type = text.contains("PRIVATE KEY") || text.contains("PUBLIC KEY") || text.contains("CERTIFICATE") ? 7 : 12;
      }
      else if (isFileType(type))
      {
        bytes = Files.readAllBytes(new File(options.getStorePath()).toPath());
      }
      else
      {
        // For types 3 and 5 the store path holds base64 of the store; other non-file types use its
        // UTF-8 bytes.
        bytes = type == 3 || type == 5 ? ByteUtils.fromBase64(options.getStorePath())
          : options.getStorePath().getBytes(StandardCharsets.UTF_8);
      }
      CertificateStore store = new CertificateStore();
      store.setPassword(options.getStorePassword());
      store.load(type, bytes, options.getStorePath());
      // An empty subject, or the "UseInternalSecurityAPI=true" setting, selects "*".
      String subject = options.getSubject().length() > 0 && !options.getSubject().equalsIgnoreCase("UseInternalSecurityAPI=true") ? options.getSubject() : "*";
      // A certificate is selected only when the store reports a nonzero key type.
      if (store.getKeyType() != 0) store.selectBySubject(subject, null);
      return store;
    }
    catch (java.io.IOException e)
    {
      throw new InvalidArgumentException(e, 271, "Cannot read the key store: " + InvalidArgumentException.describe(e));
    }
  }

  static PrivateKey privateKey(KeyStoreOptions options)
  {
    // The store is opened again on every call.
    PrivateKey k = openStore(options).getPrivateKey("*");
    if (k == null) throw new InvalidArgumentException(0, "The key store holds no private key.");
    return k;
  }

  static PublicKey publicKey(KeyStoreOptions options)
  {
    CertificateStore store = openStore(options);
    java.security.cert.X509Certificate cert = store.getX509Certificate();
    // The selected certificate's key is preferred; the store's own public key is used only when no
    // certificate is selected.
    PublicKey k = cert != null ? cert.getPublicKey() : store.getPublicKey("*", null);
    if (k == null) throw new InvalidArgumentException(0, "The key store holds no public key.");
    return k;
  }

  //********************************************************************
  //  Store settings (KeyStoreConfig)
  //********************************************************************

  public void setOptions(KeyStoreOptions value) { options = value == null ? new KeyStoreOptions() : value; }
  public KeyStoreOptions getCredentials() { return options; }
  public void setOption(int value) { option = value; }
  public void setEncodeOutput(boolean value) { encodeOutput = value; }
  public void setIncludeChain(boolean value) { includeChain = value; }
  public void setOutputBytes(byte[] value) { outputBytes = value == null ? EmptyBytes.EMPTY : value; }
  public byte[] getOutputBytes() { return outputBytes; }
  /**
   * setKeyData and setInputBytes below are aliases of setData and setInput.
   */
  public void setKeyData(byte[] value) { setData(value); }
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public void setOverwrite(boolean value) { overwrite = value; }
  public void setInputBytes(byte[] value) { setInput(value); }
  public void setInputFile(String value) { inputFile = value == null ? "" : value; }
  public void setOutputFile(String value) { outputFile = value == null ? "" : value; }
  public void setDetached(boolean value) { detached = value; }
  public void setStrict(boolean value) { strict = value; }

  /** The value of a setting by name ("" for an unknown one). */
  public String config(String name)
  {
    // Names are trimmed and lowercased before matching, so " StoreType " matches; null is treated
    // as "".
    switch (name == null ? "" : name.trim().toLowerCase())
    {
      case "storetype": return String.valueOf(options.getStoreType());
      case "alias": return options.getAlias();
      case "option": return String.valueOf(option);
      case "inputfile": return inputFile;
      case "outputfile": return outputFile;
      case "detached": return String.valueOf(detached);
      case "strict": return String.valueOf(strict);
      default: return "";
    }
  }

  /**
   * Opens the store of the options and exports the selected certificate (with its chain when
   * asked) as DER, or as PEM when output encoding is on.
   */
  public void apply()
  {
    CertificateStore store = openStore(options);
    // The chain is looked up by the formatted subject name of the selected certificate.
    KeyStoreOptions[] chain = store.getCertificateChain(CertUtils.formatName(store.getX509Certificate().getSubjectX500Principal().getEncoded()));
    EncodingBuffer out = new EncodingBuffer();
    // Without includeChain at most the first certificate is written; an empty chain writes
    // nothing.
    for (int i = 0; i < (includeChain ? chain.length : Math.min(1, chain.length)); i++)
    {
      byte[] der = CertUtils.toDer(chain[i].getEncoded());
      // Each certificate is converted to DER first, so PEM output is produced from DER regardless
      // of how the store held it.
      out.write(encodeOutput ? ByteUtils.toPem(der, "CERTIFICATE") : der);
    }
    outputBytes = out.toByteArray();
    if (outputFile.length() > 0)
    {
      File target = new File(outputFile);
      // outputBytes is already set before this check, so getOutputBytes still returns the export
      // when the file is refused.
      if (target.exists() && !overwrite) throw new InvalidArgumentException(0, "The output file exists: " + outputFile);
      try
      {
        Files.write(target.toPath(), outputBytes);
      }
      catch (java.io.IOException e)
      {
        throw new InvalidArgumentException(e, 1224, "An I/O exception has occurred: " + e.getMessage());
      }
    }
    // The count in the message is the full chain length with includeChain, and 1 otherwise.
    if (owner != null) owner.onStatus(0, "Exported " + (includeChain ? chain.length : 1) + " certificate(s).");
  }
}
