/*
 * Reads certificate and key data in one of five formats into a key entry, a list of certificates
 * and a public-key-only flag, using the JDK's KeyStore, CertificateFactory and KeyFactory. load
 * dispatches on the format: PKCS#12 and JKS load a KeyStore and then call select(null), while PEM
 * goes through readPem, which decodes private keys via privateKey and keyAlgorithmOid. load and
 * select catch their exceptions and report them through lastError, most by setting keyEntry to
 * null. select can be called again after a keystore load to choose another alias; before one it
 * does nothing.
 */
package VelviMex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Reads a certificate/key store (the formats of {@link CertUtils#toStoreFormat}) with the JDK:
 * PKCS#12 and JKS key stores, PEM certificates and keys, public keys and PKCS#7 bundles. A store
 * that cannot be read has no key entry and keeps the reason as its last error.
 */
class StoreReader
{
  /**
   * Format codes accepted by load; any other value only sets lastError to "Unsupported certificate
   * store type."
   */
  static final int PKCS12 = 1, JKS = 2, PEM = 3, PUBLIC_KEY = 4, PKCS7 = 5;

  private final String password;
  private StoreKeyEntry keyEntry = null;
  private String lastError = "";
  private final Vector certificates = new Vector();
  private boolean publicKeyOnly = false;
  private KeyStore keyStore = null;

  public StoreReader()
  {
    this("");
  }

  public StoreReader(String password)
  {
    // A null password becomes empty, so the later password.toCharArray() calls never meet null.
    this.password = password == null ? "" : password;
  }

  public void load(byte[] data, int format, String sourceName)
  {
    try
    {
      switch (format)
      {
        case PKCS12:
        case JKS:
          keyStore = KeyStore.getInstance(format == PKCS12 ? "PKCS12" : "JKS");
          try
          {
            keyStore.load(new ByteArrayInputStream(data), password.toCharArray());
          }
          catch (java.io.IOException e)
          {
            // A wrong password shows up as an UnrecoverableKeyException cause or a message
            // mentioning "password"; String.valueOf turns a null message into "null" instead of
            // throwing. Other IOExceptions are rethrown and reach the outer catch.
            if (e.getCause() instanceof java.security.UnrecoverableKeyException || String.valueOf(e.getMessage()).contains("password"))
            {
              lastError = "Error decoding key: The specified password is not correct.";
              // Returning here leaves keyEntry as it was, which is null for a fresh reader.
              return;
            }
            throw e;
          }
          // With a null alias, select takes the first key entry and also collects the certificates
          // of every alias.
          select(null);
          break;
        case PEM:
          readPem(new String(data, StandardCharsets.US_ASCII));
          break;
        case PUBLIC_KEY:
          keyEntry = new StoreKeyEntry();
          keyEntry.publicKey = CertUtils.toPublicKey(CertUtils.toDer(data));
          // A bare public key gives an entry with no private key and no certificates.
          publicKeyOnly = true;
          break;
        case PKCS7:
          keyEntry = new StoreKeyEntry();
          // The bundle's certificates are added, but the key entry stays empty and publicKeyOnly
          // stays false.
          addCertificates(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(CertUtils.toDer(data))));
          break;
        default:
          lastError = "Unsupported certificate store type.";
      }
    }
    catch (Exception e)
    {
      keyEntry = null;
      lastError = InvalidArgumentException.describe(e);
    }
  }

  private void addCertificates(Collection<? extends Certificate> certs) throws Exception
  {
    for (Certificate c : certs)
    {
      CertificateChoice choice = new CertificateChoice();
      choice.decode(c.getEncoded());
      certificates.add(new ContentInfoWrapper(choice));
    }
  }

  /**
   * The \1 backreference makes END repeat the BEGIN label, DOTALL lets the body span lines, and
   * the reluctant body keeps consecutive blocks apart. Labels other than the four handled below
   * are matched but ignored.
   */
  private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

  private void readPem(String text) throws Exception
  {
    keyEntry = new StoreKeyEntry();
    Vector<Certificate> certs = new Vector<Certificate>();
    Matcher m = PEM_BLOCK.matcher(text);
    while (m.find())
    {
      String label = m.group(1);
      // Line breaks and other whitespace inside the block are removed before Base64 decoding.
      byte[] der = ByteUtils.fromBase64(m.group(2).replaceAll("\\s", ""));
      if (label.equals("CERTIFICATE"))
      {
        certs.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
      }
      else if (label.equals("PUBLIC KEY"))
      {
        // A later PUBLIC KEY block overwrites an earlier one; the same holds for private keys.
        keyEntry.publicKey = CertUtils.toPublicKey(der);
      }
      else if (label.equals("PRIVATE KEY") || label.equals("ENCRYPTED PRIVATE KEY"))
      {
        if (label.startsWith("ENCRYPTED"))
        {
          EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
          try
          {
            der = info.getKeySpec(SecretKeyFactory.getInstance(info.getAlgName())
              .generateSecret(new PBEKeySpec(password.toCharArray()))).getEncoded();
          }
          catch (Exception e)
          {
            // One failed decryption discards the whole entry, including keys read from earlier
            // blocks.
            keyEntry = null;
            lastError = "Error decoding key: The specified password is not correct.";
            return;
          }
        }
        keyEntry.privateKey = privateKey(der);
      }
    }
    addCertificates(certs);
    // Without a PUBLIC KEY block, the first certificate's key is used.
    if (keyEntry.publicKey == null && !certs.isEmpty())
    {
      keyEntry.publicKey = certs.get(0).getPublicKey();
    }
    // For example, a file holding only a PUBLIC KEY block gives true, while adding one CERTIFICATE
    // block gives false.
    publicKeyOnly = certs.isEmpty() && keyEntry.privateKey == null && keyEntry.publicKey != null;
  }

  private static PrivateKey privateKey(byte[] pkcs8) throws Exception
  {
    String oid = keyAlgorithmOid(pkcs8);
    // Maps the OID to a JDK algorithm: the EC and DSA OIDs, any 1.3.101 OID as EdDSA, and
    // everything else as RSA.
    String alg = oid.equals("1.2.840.10045.2.1") ? "EC" : oid.equals("1.2.840.10040.4.1") ? "DSA"
      : oid.startsWith("1.3.101.") ? "EdDSA" : "RSA";
    return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
  }

  // The algorithm OID of a PrivateKeyInfo { version, AlgorithmIdentifier, key }.
  private static String keyAlgorithmOid(byte[] pkcs8)
  {
    // Opens the outer SEQUENCE, skips the version INTEGER, then reads the AlgorithmIdentifier that
    // follows.
    BinaryReader reader = new BinaryReader(pkcs8);
    reader.beginSequence();
    reader.readInt();
    FieldSet alg = new FieldSet();
    alg.read(reader);
    return alg.oid;
  }

  /** Selects the key entry of the alias (the first key entry when the alias is not a key). */
  public void select(String alias)
  {
    if (keyStore == null) return;
    try
    {
      String chosen = null;
      for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();)
      {
        String a = e.nextElement();
        // An alias matches by name, ignoring case, or when its certificate's formatted subject
        // equals the given text exactly.
        boolean matches = alias != null && (a.equalsIgnoreCase(alias) || subjectOf(a).equals(alias));
        // Example: key aliases a then b, with b matching, give chosen = a and then b before the
        // break. With a null alias, chosen stays the first key alias.
        if (keyStore.isKeyEntry(a) && (chosen == null || matches)) chosen = a;
        if (matches && keyStore.isKeyEntry(a)) break;
      }
      // The entry is replaced even when no key alias exists, leaving an entry without keys.
      keyEntry = new StoreKeyEntry();
      if (chosen != null)
      {
        // The key is recovered with the store password.
        Key key = keyStore.getKey(chosen, password.toCharArray());
        if (key instanceof PrivateKey) keyEntry.privateKey = (PrivateKey)key;
        Certificate cert = keyStore.getCertificate(chosen);
        if (cert != null) keyEntry.publicKey = cert.getPublicKey();
        keyEntry.attributes.put("alias", chosen);
      }
      // Certificates are collected only when no alias is given, as in load.
      if (alias == null)
      {
        Vector<Certificate> certs = new Vector<Certificate>();
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();)
        {
          String a = e.nextElement();
          Certificate[] chain = keyStore.getCertificateChain(a);
          // Entries without a chain but with a certificate contribute that single certificate.
          if (chain == null && keyStore.getCertificate(a) != null) chain = new Certificate[] { keyStore.getCertificate(a) };
          // Certificates shared by several chains are added once, compared with equals.
          if (chain != null) for (Certificate c : chain) if (!certs.contains(c)) certs.add(c);
        }
        addCertificates(certs);
      }
    }
    catch (java.security.UnrecoverableKeyException e)
    {
      keyEntry = null;
      lastError = "Error decoding key: The specified password is not correct.";
    }
    catch (Exception e)
    {
      keyEntry = null;
      lastError = InvalidArgumentException.describe(e);
    }
  }

  private String subjectOf(String alias) throws Exception
  {
    Certificate c = keyStore.getCertificate(alias);
    // Gives an empty string for aliases without a certificate, so they match no subject.
    return c == null ? "" : CertUtils.formatName(CertUtils.toX509Certificate(c.getEncoded()).getSubjectX500Principal().getEncoded());
  }

  public StoreKeyEntry getKeyEntry()
  {
    return keyEntry;
  }

  public String getLastError()
  {
    return lastError;
  }

  /** The certificates read, as {@link ContentInfoWrapper}s. */
  public Vector getCertificates()
  {
    return certificates;
  }

  public boolean isPublicKeyOnly()
  {
    return publicKeyOnly;
  }
}
