/*
 * Tests CertificateStore as it loads PKCS#12, PEM, JKS and PKCS#7 bytes and selects a certificate
 * by thumbprint, subject, or issuer and serial. It also checks the error codes for a wrong
 * password and for an unmatched selector, Pkcs7Holder's parsing of a bundle, and CertUtils'
 * reading of UTCTime. Key stores come from CryptoTestKeys, which runs the JDK keytool. Each test
 * builds a fresh store, sets any password before calling load, and only then selects.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

public class CertificateStoreTest
{
  /**
   * Returns whatever digest text CertUtils.hash gives; the thumbprint lookup upper-cases it first.
   */
  private static String hex(String alg, byte[] data)
  {
    return CertUtils.hash(alg, data);
  }

  @Test
  public void pfxCertificateIsSelectedByThumbprintSubjectOrIssuerAndSerial() throws Exception
  {
    File file = CryptoTestKeys.pkcs12("secret1", "CN=Alice, O=Acme");
    X509Certificate cert = (X509Certificate)CryptoTestKeys.load(file, "secret1").getCertificate("key0");
    CertificateStore store = new CertificateStore();
    store.setPassword("secret1");
    // The password has to be set before load, because load is where the PKCS#12 bytes are opened.
    // Type 3 is the number ComponentConfigTest shows for the "pfxblob" store type.
    store.load(3, Files.readAllBytes(file.toPath()), "");

    // The thumbprint is the SHA-1 digest of the certificate's DER encoding.
    CertificateHandle byThumbprint = store.selectByThumbprint(hex("SHA1", cert.getEncoded()).toUpperCase());
    assertArrayEquals(cert.getEncoded(), byThumbprint.getEncoded());
    // keytool was given "CN=Alice, O=Acme", but the handle reports the subject with no space after
    // the comma.
    assertEquals("CN=Alice,O=Acme", byThumbprint.subject);
    assertEquals("V3", byThumbprint.version);
    assertEquals("sha256RSA", byThumbprint.signatureAlgorithm);
    assertEquals(2048, byThumbprint.keySize);

    // The serial is the hex of the DER INTEGER content, leading zero octet included.
    StringBuilder serial = new StringBuilder();
    // toByteArray is two's complement, so a serial whose top bit is set carries a leading 0x00,
    // and that byte stays in the hex; a serial of 0x80 gives bytes 00 80 and the string "0080".
    // The & 0xFF keeps %02x from printing sign-extended digits.
    for (byte b : cert.getSerialNumber().toByteArray()) serial.append(String.format("%02x", b & 0xFF));
    // The certificate is self-signed, so its issuer is the same name as its subject.
    CertificateHandle byIssuer = store.selectByIssuerAndSerial("CN=Alice,O=Acme", serial.toString());
    assertArrayEquals(cert.getEncoded(), byIssuer.getEncoded());
    // The lowercase fragment "alice" still finds the certificate whose subject is CN=Alice.
    assertArrayEquals(cert.getEncoded(), store.selectBySubject("alice", null).getEncoded());

    // The store's private key signs what the certificate's key verifies.
    Signature signer = Signature.getInstance("SHA256withRSA");
    // A signature made with this key that verifies under the certificate's public key shows that
    // the key and the certificate belong to one pair.
    signer.initSign(store.getPrivateKey("*"));
    signer.update(new byte[] { 1, 2, 3 });
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(store.getX509Certificate());
    verifier.update(new byte[] { 1, 2, 3 });
    assertTrue(verifier.verify(signer.sign()));
  }

  @Test
  public void wrongPasswordAndMissingCertificateHaveTheirCodes() throws Exception
  {
    byte[] pfx = Files.readAllBytes(CryptoTestKeys.pkcs12("secret1", "CN=Bob").toPath());
    CertificateStore store = new CertificateStore();
    store.setPassword("wrong-password");
    try
    {
      // A wrong PKCS#12 password fails at load with code 280.
      store.load(3, pfx, "");
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(280, e.getCode());
    }
    // A new store is used after the failed load, so the second load does not depend on what the
    // failure left behind.
    store = new CertificateStore();
    store.setPassword("secret1");
    store.load(3, pfx, "");
    try
    {
      // The digest of a single byte matches no certificate's thumbprint, so selection fails with
      // code 272.
      store.selectByThumbprint(hex("SHA1", new byte[] { 9 }));
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(272, e.getCode());
    }
  }

  @Test
  public void keyOnlyPemStoreGetsASelfSignedCertificateTheJdkVerifies() throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(256);
    KeyPair pair = g.generateKeyPair();
    // The PEM text holds a PRIVATE KEY block and a PUBLIC KEY block but no certificate.
    String pem = ByteUtils.asString(ByteUtils.toPem(pair.getPrivate().getEncoded(), "PRIVATE KEY"))
      + ByteUtils.asString(ByteUtils.toPem(pair.getPublic().getEncoded(), "PUBLIC KEY"));
    CertificateStore store = new CertificateStore();
    store.load(7, pem.getBytes("US-ASCII"), "");
    // An EC key loaded this way reports key type 3.
    assertEquals(3, store.getKeyType());

    // "*" matches any subject. The handle is flagged generated because the store made the
    // certificate itself from the key pair.
    CertificateHandle handle = store.selectBySubject("*", null);
    assertTrue(handle.generated);
    X509Certificate cert = CertUtils.toX509Certificate(handle.getEncoded());
    // Verifying with the pair's public key proves the certificate is self-signed by that key; its
    // subject begins with the pem_key_ prefix.
    cert.verify(pair.getPublic());
    assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=pem_key_"));
    assertEquals(pair.getPublic(), cert.getPublicKey());
  }

  @Test
  public void jksAndPkcs7BundleGiveTheirCertificatesAndChainOrder() throws Exception
  {
    // One PKCS#12 file holds key0 for Root CA and key1 for Leaf, and keytool copies both entries
    // into a JKS store.
    File p12 = CryptoTestKeys.pkcs12("secret1", "CN=Root CA", "CN=Leaf");
    File jks = new File(p12.getParentFile(), "store.jks");
    CryptoTestKeys.keytool("-importkeystore", "-srckeystore", p12.getPath(), "-srcstoretype", "PKCS12", "-srcstorepass", "secret1",
      "-destkeystore", jks.getPath(), "-deststoretype", "JKS", "-deststorepass", "secret1");
    // The leaf is signed by the root CA key.
    CryptoTestKeys.keytool("-certreq", "-keystore", p12.getPath(), "-storepass", "secret1", "-alias", "key1", "-file", p12.getParent() + "/leaf.csr");
    // keytool -gencert signs key1's request with key0, so leaf.cer is issued by the root rather
    // than being self-signed.
    CryptoTestKeys.keytool("-gencert", "-keystore", p12.getPath(), "-storepass", "secret1", "-alias", "key0",
      "-infile", p12.getParent() + "/leaf.csr", "-outfile", p12.getParent() + "/leaf.cer");
    KeyStore ks = CryptoTestKeys.load(p12, "secret1");
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    X509Certificate root = (X509Certificate)ks.getCertificate("key0");
    X509Certificate leaf = (X509Certificate)cf.generateCertificate(Files.newInputStream(new File(p12.getParent(), "leaf.cer").toPath()));

    CertificateStore store = new CertificateStore();
    store.setPassword("secret1");
    store.load(5, Files.readAllBytes(jks.toPath()), "");
    assertArrayEquals(root.getEncoded(), store.selectBySubject("CN=Root CA", null).getEncoded());

    // The CertPath lists the leaf first and the root second, and is encoded as a PKCS#7 bundle.
    byte[] p7b = cf.generateCertPath(Arrays.asList(leaf, root)).getEncoded("PKCS7");
    store = new CertificateStore();
    store.load(12, p7b, "");
    // A certificate-only bundle has no private key, so the key type is -1.
    assertEquals(-1, store.getKeyType());
    KeyStoreOptions[] chain = store.getCertificateChain("CN=Leaf");
    assertEquals(2, chain.length);
    // The chain entry goes through CertUtils.toDer before it is compared with the root's DER
    // bytes.
    assertArrayEquals(root.getEncoded(), CertUtils.toDer(chain[1].getEncoded()));

    Pkcs7Holder holder = new Pkcs7Holder();
    holder.load(p7b);
    assertEquals(2, holder.certificates.size());
    // lastEntry is expected to be the leaf, even though the leaf came first in the CertPath list.
    assertArrayEquals(leaf.getEncoded(), holder.lastEntry.getEncoded());
    // a ContentInfo of other content, and a bare certificate
    for (byte[] notSignedData : new byte[][] { { 0x30, 0x03, 0x06, 0x01, 0x01 }, leaf.getEncoded() })
    {
      try
      {
        // Neither the short SEQUENCE nor a bare certificate is a SignedData bundle, so both are
        // refused with code 271.
        new Pkcs7Holder().load(notSignedData);
        fail();
      }
      catch (InvalidArgumentException e)
      {
        assertEquals(271, e.getCode());
      }
    }
  }

  @Test
  public void utcTimeYearsBelowFiftyFallInThisCentury()
  {
    // Tag 23 is ASN.1 UTCTime. Two-digit years below 50 are read as 20xx, and 50 or above as 19xx.
    assertEquals("2048-12-31 23:59:59", CertUtils.parseTime(23, "481231235959Z").format("yyyy-MM-dd HH:mm:ss"));
    assertEquals("1950-01-01 00:00:00", CertUtils.parseTime(23, "500101000000Z").format("yyyy-MM-dd HH:mm:ss"));
  }
}
