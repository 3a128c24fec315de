/*
 * Converts store input between PEM, base64 and DER and maps algorithm OIDs to short names through
 * a table filled once in the static initializer. It reads X.509 details such as names, times,
 * alternative names, key algorithm and key size for CertificateStore, and leaves parsing and
 * signature checks to the JDK's CertificateFactory, KeyFactory and Signature. createSelfSigned
 * writes a certificate's DER itself with BinaryWriter, signs it, and decodes the result back into
 * a CertificateSequence. Every method is static, and the only shared state is the algorithm table.
 */
package VelviMex;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/**
 * Certificate helpers of {@link CertificateStore}: store formats, names, times, key details,
 * thumbprints, and the certificate made for a store that holds only a key. Parsing and signature
 * checks are done by the JDK.
 */
class CertUtils
{
  /**
   * Maps an OID to its display name for describeKeyAlgorithm, getKeyAlgorithm and
   * getAlgorithmName.
   */
  private static final Hashtable<String, String> ALGORITHMS = new Hashtable<String, String>();

  static
  {
    // A flat array of OID and name pairs, read two at a time below, so its length must stay even.
    String[] pairs = {
      "1.2.840.113549.1.1.1", "RSA", "1.2.840.113549.1.1.4", "md5RSA", "1.2.840.113549.1.1.5", "sha1RSA",
      "1.2.840.113549.1.1.11", "sha256RSA", "1.2.840.113549.1.1.12", "sha384RSA", "1.2.840.113549.1.1.13", "sha512RSA",
      "1.2.840.10040.4.1", "DSA", "1.2.840.10040.4.3", "sha1DSA", "2.16.840.1.101.3.4.3.2", "sha256DSA",
      "1.2.840.10045.2.1", "ECC", "1.2.840.10045.4.1", "sha1ECDSA", "1.2.840.10045.4.3.2", "sha256ECDSA",
      "1.2.840.10045.4.3.3", "sha384ECDSA", "1.2.840.10045.4.3.4", "sha512ECDSA", "1.3.101.112", "Ed25519", "1.3.101.113", "Ed448",
    };
    for (int i = 0; i < pairs.length; i += 2) ALGORITHMS.put(pairs[i], pairs[i + 1]);
  }

  /** Store text as the reader takes it: PEM is kept as is, bare base64 is decoded. */
  static byte[] decode(String text)
  {
    if (text == null) return EmptyBytes.EMPTY;
    // PEM text is kept as ASCII bytes so that toDer can strip the armour later; any other text is
    // trimmed and base64-decoded.
    if (text.contains("-----BEGIN")) return text.getBytes(StandardCharsets.US_ASCII);
    return ByteUtils.fromBase64(text.trim());
  }

  /**
   * Unlike the String overload, byte input goes straight to toDer.
   */
  static byte[] decode(byte[] data)
  {
    return toDer(data);
  }

  /** DER from PEM, base64 or DER bytes (null gives an empty array). */
  static byte[] toDer(byte[] data)
  {
    if (data == null || data.length == 0) return EmptyBytes.EMPTY;
    // 0x30 is the DER SEQUENCE tag that certificates and key structures start with, so such data
    // is returned unchanged.
    if (data[0] == 0x30) return data;
    String text = new String(data, StandardCharsets.US_ASCII);
    int begin = text.indexOf("-----BEGIN");
    if (begin >= 0)
    {
      // Skips the 10 characters of "-----BEGIN", then finds the dashes that close the header line
      // and steps past them, so the body starts right after the label.
      int start = text.indexOf("-----", begin + 10) + 5;
      int end = text.indexOf("-----END", start);
      text = text.substring(start, end);
    }
    // Whitespace and line breaks in the base64 body are removed; text without BEGIN is decoded in
    // full as bare base64.
    return ByteUtils.fromBase64(text.replaceAll("\\s", ""));
  }

  /** The reader format of a store type. */
  static int toStoreFormat(int storeType)
  {
    // Store types come in pairs that map to the same reader format; any other type gives 0.
    switch (storeType)
    {
      case 2: case 3: return StoreReader.PKCS12;
      case 4: case 5: return StoreReader.JKS;
      case 6: case 7: return StoreReader.PEM;
      case 8: case 9: return StoreReader.PUBLIC_KEY;
      case 11: case 12: return StoreReader.PKCS7;
      default: return 0;
    }
  }

  /** The key pair of the entry (null when it holds no key). */
  static KeyPairInfo loadKeyPair(StoreKeyEntry entry, String password)
  {
    // Either key alone is enough; an entry with neither key gives null rather than an empty pair.
    if (entry == null || (entry.publicKey == null && entry.privateKey == null)) return null;
    return new KeyPairInfo(entry.publicKey, entry.privateKey);
  }

  static String toPublicKeyPem(StoreKeyEntry entry)
  {
    return ByteUtils.asString(ByteUtils.toPem(entry.getPublicKeyBytes(), "PUBLIC KEY"));
  }

  static void importKey(SigningKey key, KeyPairInfo keys)
  {
    key.keys = keys;
  }

  /**
   * A self-signed X.509 v3 certificate for the key: the subject also as issuer, the serial
   * number, valid from now for the given days, signed with the digest.
   */
  static CertificateSequence createSelfSigned(SigningKey key, String subjectDn, int serial, int unused,
    int validityDays, Object issuer, Object extensions, String digest) throws CryptoException
  {
    try
    {
      // The private key's JDK algorithm name picks both the signature name and the OID, and the
      // digest only chooses SHA-1 or SHA-256. For example, an RSA key with a SHA1 digest gives
      // "SHA1withRSA" and 1.2.840.113549.1.1.5, while an RSA key with any other digest gives
      // "SHA256withRSA" and 1.2.840.113549.1.1.11.
      String keyAlg = key.keys.getPrivateKey().getAlgorithm();
      boolean sha1 = HashAlgorithm.jdkName(digest).equals("SHA-1");
      boolean edwards = keyAlg.equals("EdDSA") || keyAlg.startsWith("Ed");
      String sigAlg = edwards ? "Ed25519" : (sha1 ? "SHA1" : "SHA256") + "with" + (keyAlg.equals("EC") ? "ECDSA" : keyAlg);
      String sigOid = keyAlg.equals("RSA") ? (sha1 ? "1.2.840.113549.1.1.5" : "1.2.840.113549.1.1.11")
        : keyAlg.equals("EC") ? (sha1 ? "1.2.840.10045.4.1" : "1.2.840.10045.4.3.2")
        : keyAlg.equals("DSA") ? (sha1 ? "1.2.840.10040.4.3" : "2.16.840.1.101.3.4.3.2") : "1.3.101.112";
      FieldSet alg = new FieldSet();
      alg.oid = sigOid;
      // Only RSA gets the NULL parameters value (05 00) in its AlgorithmIdentifier.
      if (keyAlg.equals("RSA")) alg.value = new byte[] { 5, 0 };
      // This encoded Name is written below as both issuer and subject, which is what makes the
      // certificate self-signed.
      byte[] name = new X500Principal(subjectDn).getEncoded();
      // UTCTime layout with a literal Z, formatted in UTC so the written times carry no local
      // offset.
      SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      long now = System.currentTimeMillis();

      BinaryWriter tbs = new BinaryWriter();
      tbs.beginSequence();
      // The explicit [0] tag holds INTEGER 2, which is version v3 in X.509's zero-based numbering.
      tbs.beginWrite(0xA0);
      tbs.writeBytes(2, new byte[] { 2 });
      tbs.endWrite();
      // toByteArray gives minimal two's-complement bytes, so serial 128 becomes 00 80 and stays
      // positive.
      tbs.writeBytes(2, BigInteger.valueOf(serial).toByteArray());
      // The TBS signature AlgorithmIdentifier must equal the outer one written after it, so the
      // same FieldSet is written both times.
      alg.write(tbs);
      tbs.writeRawBytes(name);
      tbs.beginSequence();
      tbs.writeBytes(23, f.format(new Date(now)).getBytes(StandardCharsets.US_ASCII));
      // The long constant keeps days times milliseconds per day from overflowing int; 365 days
      // give 31,536,000,000 ms past now.
      tbs.writeBytes(23, f.format(new Date(now + validityDays * 86400000L)).getBytes(StandardCharsets.US_ASCII));
      tbs.endSequence();
      tbs.writeRawBytes(name);
      // A JDK public key's encoding is already a SubjectPublicKeyInfo, so it is written raw.
      tbs.writeRawBytes(key.keys.getPublicKey().getEncoded());
      tbs.endSequence();
      byte[] tbsBytes = tbs.toByteArray();

      Signature s = Signature.getInstance(sigAlg);
      s.initSign(key.keys.getPrivateKey());
      s.update(tbsBytes);
      byte[] signature = s.sign();
      // BIT STRING content starts with the count of unused bits, here 0, so the signature is
      // shifted one byte right into a zeroed array.
      byte[] bits = new byte[signature.length + 1];
      System.arraycopy(signature, 0, bits, 1, signature.length);

      BinaryWriter cert = new BinaryWriter();
      cert.beginSequence();
      cert.writeRawBytes(tbsBytes);
      alg.write(cert);
      cert.writeBytes(3, bits);
      cert.endSequence();
      CertificateSequence result = new CertificateSequence();
      result.decode(cert.toByteArray());
      return result;
    }
    catch (Exception e)
    {
      // Any failure, from an unparsable DN to an unknown signature algorithm, becomes a
      // CryptoException that carries only the message.
      throw new CryptoException("Cannot create a self-signed certificate: " + e.getMessage());
    }
  }

  /** A distinguished name in canonical form, for comparing names. */
  static String normalizeName(String name)
  {
    try
    {
      // Canonical form lower-cases and normalizes spacing, so "CN=Foo, O=Bar" and "cn=foo,o=bar"
      // compare equal.
      return new X500Principal(name).getName(X500Principal.CANONICAL);
    }
    catch (Exception e)
    {
      // A name that X500Principal cannot parse is compared by its trimmed text, and null becomes
      // empty.
      return name == null ? "" : name.trim();
    }
  }

  /** Lower-case hex of the hash (MD5, SHA1, SHA256) of the data. */
  static String hash(String algorithm, byte[] data)
  {
    try
    {
      byte[] h = MessageDigest.getInstance(HashAlgorithm.jdkName(algorithm)).digest(data);
      StringBuilder sb = new StringBuilder();
      // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 prints as ff; a
      // SHA1 digest gives 40 characters.
      for (byte b : h) sb.append(String.format("%02x", b & 0xFF));
      return sb.toString();
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, e.getMessage());
    }
  }

  /** A UTCTime (23) or GeneralizedTime (24) value as a time. */
  static CertTime parseTime(int type, String value)
  {
    try
    {
      // Tag 24 uses four-digit years and any other type uses the two-digit layout; both patterns
      // require seconds.
      SimpleDateFormat f = new SimpleDateFormat(type == 24 ? "yyyyMMddHHmmss" : "yyMMddHHmmss");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Two-digit years resolve into the hundred years starting at this instant, so a year of 49
      // and a year of 50 land in different centuries.
      f.set2DigitYearStart(new Date(-631152000000L));
      // A trailing Z is cut off before parsing; the value is read as UTC either way.
      return new CertTime(f.parse(value.endsWith("Z") ? value.substring(0, value.length() - 1) : value), TimeZone.getTimeZone("UTC"));
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "Could not parse the ASN.1 Date.");
    }
  }

  /** The names of the subject alternative name extension (DNS names, e-mail, URI, IP). */
  static Vector getAltNames(AsnSequence extensions)
  {
    Vector names = new Vector();
    BinaryReader reader = new BinaryReader(extensions.getEncoded());
    reader.beginSequence();
    while (reader.hasMore())
    {
      RecordEntry ext = new RecordEntry();
      ext.readFrom(reader);
      // Only the subjectAltName extension is read; its value holds a GeneralNames SEQUENCE.
      if (!ext.oid.equals("2.5.29.17")) continue;
      BinaryReader general = new BinaryReader(ext.value);
      general.beginSequence();
      while (general.hasMore())
      {
        int tag = general.peekTag();
        byte[] value = general.readBytes();
        // Context tags 1, 2 and 6 (e-mail, DNS name, URI) hold IA5 text; other name forms, such as
        // directory names, are read and dropped.
        if (tag == 0x81 || tag == 0x82 || tag == 0x86) names.add(new String(value, StandardCharsets.US_ASCII));
        else if (tag == 0x87)
        {
          // An IP address must be 4 or 16 raw bytes; with any other length, getByAddress fails and
          // the entry is skipped.
          try { names.add(java.net.InetAddress.getByAddress(value).getHostAddress()); } catch (Exception e) { }
        }
      }
    }
    return names;
  }

  /** An encoded Name as text ("CN=...,O=..."). */
  static String formatName(byte[] name)
  {
    return new X500Principal(name).getName(X500Principal.RFC2253);
  }

  /** An encoded Name in RFC 1779 form ("CN=..., O=..."). */
  static String formatNameRfc(byte[] name, boolean flag)
  {
    return new X500Principal(name).getName(X500Principal.RFC1779);
  }

  static String describeKeyAlgorithm(byte[] spki)
  {
    String oid = spkiOid(spki);
    String name = ALGORITHMS.get(oid);
    // A known OID gives its name followed by the OID, for example "RSA (1.2.840.113549.1.1.1)"; an
    // unknown OID is returned alone.
    return name == null ? oid : name + " (" + oid + ")";
  }

  /** RSA, DSA, ECC or EdDSA. */
  static String getKeyAlgorithm(byte[] spki)
  {
    String oid = spkiOid(spki);
    // Both Edwards-curve OIDs report EdDSA here, although the table names them separately; unknown
    // OIDs come back raw.
    return oid.startsWith("1.3.101.") ? "EdDSA" : ALGORITHMS.containsKey(oid) ? ALGORITHMS.get(oid) : oid;
  }

  static int getKeySize(byte[] spki)
  {
    PublicKey key = toPublicKey(spki);
    return new KeyPairInfo(key, null).getKeySize();
  }

  static String getAlgorithmName(String oid)
  {
    String name = ALGORITHMS.get(oid);
    return name == null ? oid : name;
  }

  private static String spkiOid(byte[] spki)
  {
    BinaryReader reader = new BinaryReader(spki);
    // SubjectPublicKeyInfo is SEQUENCE { AlgorithmIdentifier, BIT STRING }; only the first
    // element's OID is read.
    reader.beginSequence();
    FieldSet alg = new FieldSet();
    alg.read(reader);
    return alg.oid;
  }

  static KeyStoreOptions[] toChainArray(Vector chain)
  {
    KeyStoreOptions[] out = new KeyStoreOptions[chain.size()];
    // copyInto throws ArrayStoreException if any element is not a KeyStoreOptions.
    chain.copyInto(out);
    return out;
  }

  /** True when the issuer's key verifies the certificate's signature. */
  static boolean isSignedBy(CertificateSequence cert, KeyStoreOptions issuer) throws CryptoException
  {
    try
    {
      // Both encodings pass through toDer, so PEM or DER works for each side.
      toX509Certificate(cert.getEncoded()).verify(toX509Certificate(issuer.getEncoded()).getPublicKey());
      return true;
    }
    catch (java.security.SignatureException e)
    {
      // A signature that does not verify gives false; other failures, such as a key of the wrong
      // type, become a CryptoException.
      return false;
    }
    catch (Exception e)
    {
      throw new CryptoException(e.getMessage());
    }
  }

  static X509Certificate toX509Certificate(byte[] data)
  {
    try
    {
      return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(toDer(data)));
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 271, "Invalid certificate data: " + e.getMessage());
    }
  }

  static PublicKey toPublicKey(byte[] spki)
  {
    String oid = spkiOid(spki);
    // EC and DSA OIDs pick their own factories and any 1.3.101 OID picks EdDSA; every other OID is
    // tried as RSA, so a key of some other type fails in generatePublic.
    String alg = oid.equals("1.2.840.10045.2.1") ? "EC" : oid.equals("1.2.840.10040.4.1") ? "DSA"
      : oid.startsWith("1.3.101.") ? "EdDSA" : "RSA";
    try
    {
      return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(spki));
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 271, "Invalid public key data: " + e.getMessage());
    }
  }
}
