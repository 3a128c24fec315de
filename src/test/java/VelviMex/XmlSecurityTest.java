/*
 * Checks XmlSignatureUtils against the JDK's own crypto. A canonicalized SignedInfo is signed with
 * an RSA key from a generated PKCS#12 file and with an EC key pair given as PEM text, and each
 * signature is verified by java.security.Signature and by verifySignature. A hand-built XML
 * Encryption cipher value is decrypted by decryptBytes, and the key that wrapKey wraps is
 * unwrapped with a JDK RSA-OAEP cipher.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.junit.Test;

public class XmlSecurityTest
{
  /**
   * The x prefix is declared but never used, so exclusive canonicalization must drop it. The
   * digest value is a placeholder that the tamper check below rewrites.
   */
  private static final String SIGNED_INFO = "<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:x=\"urn:x\">"
    + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></ds:CanonicalizationMethod>"
    + "<ds:Reference URI=\"#body\" ><ds:DigestValue>AAAA</ds:DigestValue></ds:Reference></ds:SignedInfo>";

  @Test
  public void signedInfoIsSignedAndVerifiedWithRsaAndEcdsa() throws Exception
  {
    String canonical = XmlSignatureUtils.transformToString(SIGNED_INFO, CanonicalizationMethod.EXCLUSIVE, "", "");
    assertFalse(canonical.contains("urn:x"));
    byte[] signedBytes = canonical.getBytes(StandardCharsets.UTF_8);
    // The JDK verifiers below hash the canonical bytes themselves. Their success therefore shows
    // that createSignature signs this SHA-256 digest as given, without hashing it again.
    String digest = XmlSignatureUtils.digestBytes(signedBytes, "http://www.w3.org/2001/04/xmlenc#sha256");

    File pfx = CryptoTestKeys.pkcs12("secret1", "CN=Signer");
    KeyStoreOptions rsa = new KeyStoreOptions(2, pfx.getPath(), "secret1", "*");
    String method = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    String value = XmlSignatureUtils.createSignature(digest, rsa, method, "");
    X509Certificate cert = (X509Certificate)CryptoTestKeys.load(pfx, "secret1").getCertificate("key0");
    Signature jdk = Signature.getInstance("SHA256withRSA");
    jdk.initVerify(cert);
    jdk.update(signedBytes);
    assertTrue(jdk.verify(Base64.getDecoder().decode(value)));
    XmlSignatureUtils.verifySignature(value, rsa, method, canonical, "");
    // The type may also come, XML-escaped, from the last argument.
    XmlSignatureUtils.verifySignature(value, rsa, "http://www.w3.org/2000/09/xmldsig#rsa-sha1", canonical, "rsa&#45;sha256");
    try
    {
      // Changing one character of the digest value changes the canonical bytes, so the signature
      // made over the original text must be rejected.
      XmlSignatureUtils.verifySignature(value, rsa, method, canonical.replace("AAAA", "AAAB"), "");
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals("Failed to verify signature using SignerCert.", e.getMessage());
    }

    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(256);
    KeyPair pair = g.generateKeyPair();
    // The PEM text itself, private key then public key, goes to KeyStoreOptions below in place of
    // a file path.
    String pem = ByteUtils.asString(ByteUtils.toPem(pair.getPrivate().getEncoded(), "PRIVATE KEY"))
      + ByteUtils.asString(ByteUtils.toPem(pair.getPublic().getEncoded(), "PUBLIC KEY"));
    KeyStoreOptions ec = new KeyStoreOptions(7, pem, "", "*");
    String ecMethod = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
    String ecValue = XmlSignatureUtils.createSignature(digest, ec, ecMethod, "");
    // The P1363 form is the fixed-length r followed by s that XML Signature uses for ECDSA. It is
    // not the DER sequence that plain SHA256withECDSA expects.
    Signature ecdsa = Signature.getInstance("SHA256withECDSAinP1363Format");
    ecdsa.initVerify(pair.getPublic());
    ecdsa.update(signedBytes);
    assertTrue(ecdsa.verify(Base64.getDecoder().decode(ecValue)));
    XmlSignatureUtils.verifySignature(ecValue, ec, ecMethod, canonical, "");
  }

  @Test
  public void encryptedElementIsDecryptedWithTheWrappedKey() throws Exception
  {
    byte[] key = new byte[16];
    new SecureRandom().nextBytes(key);
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    String element = "<Secret>4111 1111 1111 1111</Secret>";
    // ISO 10126 padding fills with random bytes and ends with the pad length, as XML Encryption
    // specifies for block ciphers.
    Cipher aes = Cipher.getInstance("AES/CBC/ISO10126Padding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] data = aes.doFinal(element.getBytes(StandardCharsets.UTF_8));
    // The cipher value is the 16-byte IV followed by the ciphertext, the layout XML Encryption
    // uses for CBC modes.
    byte[] cipherValue = Arrays.copyOf(iv, iv.length + data.length);
    System.arraycopy(data, 0, cipherValue, iv.length, data.length);

    TextBuffer keyBuffer = new TextBuffer();
    keyBuffer.writeBytes(key);
    byte[] plain = XmlSignatureUtils.decryptBytes(Base64.getEncoder().encodeToString(cipherValue),
      "http://www.w3.org/2001/04/xmlenc#aes128-cbc", keyBuffer);
    assertEquals(element, new String(plain, StandardCharsets.UTF_8));

    // The key is wrapped with RSA-OAEP for the certificate's holder.
    File pfx = CryptoTestKeys.pkcs12("secret1", "CN=Recipient");
    TextBuffer wrapped = new TextBuffer();
    XmlSignatureUtils.wrapKey(Base64.getEncoder().encodeToString(key), "rsa-sha1", new KeyStoreOptions(2, pfx.getPath(), "secret1", "*"),
      "http://www.w3.org/2000/09/xmldsig#sha1", "", wrapped);
    // OAEP with SHA-1 and MGF1 is XML Encryption's RSA-OAEP key transport. Decrypting with the
    // recipient's private key must give back the raw AES key.
    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    rsa.init(Cipher.DECRYPT_MODE, CryptoTestKeys.load(pfx, "secret1").getKey("key0", "secret1".toCharArray()));
    assertArrayEquals(key, rsa.doFinal(wrapped.getBytes()));

    try
    {
      // Eight bytes cannot hold even the 16-byte IV, so this input is rejected with its own
      // message.
      XmlSignatureUtils.decryptBytes(Base64.getEncoder().encodeToString(new byte[8]), "http://www.w3.org/2001/04/xmlenc#aes128-cbc", keyBuffer);
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals("The cipher value is too short.", e.getMessage());
    }
  }
}
