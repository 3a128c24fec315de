/*
 * Checks that DER records encode and decode to the bytes the JDK and OpenSSL produce or accept.
 * Each test builds input with BinaryWriter, AsnWriter, the JDK or an external openssl run, then
 * hands it to a record type and asserts the decoded fields or re-encoded bytes. Failures surface
 * as InvalidArgumentException with code 222.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class DerRecordsTest
{
  /**
   * The OID the DigestInfo tests set on the encoder and expect the decoder to fill in when the
   * algorithm is absent.
   */
  private static final String SHA256 = "2.16.840.1.101.3.4.2.1";

  @Test
  public void digestInfoIsTheDerThatSha256WithRsaVerifies() throws Exception
  {
    byte[] message = "signed text".getBytes(StandardCharsets.UTF_8);
    DigestInfo info = new DigestInfo();
    info.algorithm.oid = SHA256;
    // The bytes 5, 0 are a DER NULL, the parameters field a SHA-256 AlgorithmIdentifier normally
    // carries inside a DigestInfo.
    info.algorithm.value = new byte[] { 5, 0 };
    info.parameters = MessageDigest.getInstance("SHA-256").digest(message);
    BinaryWriter writer = new BinaryWriter();
    info.encode(writer);
    byte[] der = writer.toByteArray();

    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    // NONEwithRSA pads and signs the given bytes without hashing them, so the signature covers
    // exactly the DigestInfo encoded above.
    Signature raw = Signature.getInstance("NONEwithRSA");
    raw.initSign(pair.getPrivate());
    raw.update(der);
    Signature check = Signature.getInstance("SHA256withRSA");
    check.initVerify(pair.getPublic());
    check.update(message);
    // SHA256withRSA hashes the message itself and compares its own DigestInfo with the signed one,
    // so this passes only if the encoder's bytes match the JDK's byte for byte.
    assertTrue(check.verify(raw.sign()));

    DigestInfo back = new DigestInfo();
    back.decode(new BinaryReader(der));
    assertEquals(SHA256, back.algorithm.oid);
    assertArrayEquals(info.parameters, back.parameters);
    // The encoded DigestInfo had no trailing issuer-and-serial sequence, so nothing fills extras.
    assertNull(back.extras);
  }

  @Test
  public void digestInfoWithoutAlgorithmDefaultsToSha256AndReadsTheTrailer()
  {
    // Builds a DigestInfo by hand that has no AlgorithmIdentifier, only the digest octets followed
    // by a sequence holding an issuer Name and a serial number.
    BinaryWriter writer = new BinaryWriter();
    writer.beginSequence();
    writer.writeOctets(new byte[] { 1, 2, 3 });
    writer.beginSequence();
    writer.writeRawBytes(new X500Principal("CN=Issuer").getEncoded());
    // Tag 2 is the DER INTEGER tag, so the serial number is the single content byte 7.
    writer.writeBytes(2, new byte[] { 7 });
    writer.endSequence();
    writer.endSequence();
    DigestInfo info = new DigestInfo();
    info.decode(new BinaryReader(writer.toByteArray()));
    assertEquals(SHA256, info.algorithm.oid);
    assertArrayEquals(new byte[] { 1, 2, 3 }, info.parameters);
    assertArrayEquals(new X500Principal("CN=Issuer").getEncoded(), info.extras.issuer);
    assertArrayEquals(new byte[] { 7 }, info.extras.serialNumber);
  }

  @Test
  public void nameAttributesReadAndWrittenAsTheJdkEncodesThem()
  {
    byte[] name = new X500Principal("CN=Test User, O=Acme Ltd").getEncoded();
    BinaryReader reader = new BinaryReader(name);
    reader.beginSequence();
    // 0x31 is the DER SET tag; each RDN is a SET around one AttributeTypeAndValue, entered and
    // left in turn.
    reader.enter(0x31);
    AttributeTypeAndValue first = new AttributeTypeAndValue();
    first.decode(reader);
    reader.leave();
    reader.enter(0x31);
    AttributeTypeAndValue second = new AttributeTypeAndValue();
    second.decode(reader);
    reader.leave();
    reader.endSequence();
    // The DER holds the RDNs in the reverse of the string order.
    assertEquals("2.5.4.10", first.oid);
    assertEquals("Acme Ltd", first.value);
    assertEquals("2.5.4.3", second.oid);
    assertEquals("Test User", second.value);

    // Attributes made from keywords encode to the same bytes.
    AttributeTypeAndValue cn = new AttributeTypeAndValue();
    cn.oid = "CN";
    cn.value = "Test User";
    AttributeTypeAndValue o = new AttributeTypeAndValue();
    o.oid = "O";
    o.value = "Acme Ltd";
    BinaryWriter writer = new BinaryWriter();
    writer.beginSequence();
    // O is written before CN to match the DER order read above, in which the RDNs run opposite to
    // the string.
    for (AttributeTypeAndValue atv : new AttributeTypeAndValue[] { o, cn })
    {
      writer.beginWrite(0x31);
      atv.encode(writer);
      writer.endWrite();
    }
    writer.endSequence();
    // Equal bytes show that the keywords CN and O map to the same OIDs and string encoding the JDK
    // chose.
    assertArrayEquals(name, writer.toByteArray());
  }

  @Test
  public void certificateSetDecodesWholeOrInChunksAndEncodesBack() throws Exception
  {
    // A PKCS#12 store protected by secret1, with one certificate per subject under the aliases
    // key0 and key1.
    KeyStore ks = CryptoTestKeys.load(CryptoTestKeys.pkcs12("secret1", "CN=One", "CN=Two"), "secret1");
    byte[] c1 = ks.getCertificate("key0").getEncoded();
    byte[] c2 = ks.getCertificate("key1").getEncoded();
    AsnWriter set = new AsnWriter();
    set.write(c1);
    set.write(c2);
    // Wraps the two certificates in a SET (tag 0x31), the form the sequence decoder takes.
    set.wrap(0x31);
    byte[] der = set.toByteArray();

    ExtendedCertificatesSequence certs = new ExtendedCertificatesSequence();
    certs.decode(der);
    assertEquals(2, certs.elements.size());
    assertArrayEquals(c2, ((CertificateChoice)certs.elements.get(1)).getEncoded());
    // Re-encoding the decoded set gives back the input bytes exactly.
    assertArrayEquals(der, certs.getEncoded());

    CertificateChoice chunked = new CertificateChoice();
    int half = c1.length / 2;
    // decode returns the bytes it took; with only half a certificate it takes them all and waits
    // with done still false.
    assertEquals(half, chunked.decode(Arrays.copyOf(c1, half), 0));
    assertFalse(chunked.done);
    chunked.decode(Arrays.copyOfRange(c1, half, c1.length), 0);
    assertTrue(chunked.done);
    assertArrayEquals(c1, chunked.getEncoded());

    try
    {
      // 0x04 0x00 is an empty OCTET STRING, not a certificate SEQUENCE, so decoding refuses it.
      new CertificateChoice().decode(new byte[] { 0x04, 0x00 }, 0);
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(222, e.getCode());
    }
  }

  @Test
  public void envelopedDataFromOpensslIsReadAndItsContentDecrypted() throws Exception
  {
    java.io.File dir = java.nio.file.Files.createTempDirectory("cms").toFile();
    // Both steps need openssl on the path: a self-signed certificate and key, then that same
    // certificate file encrypted to itself as DER CMS with AES-128.
    String[][] commands = {
      { "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-out", "c.pem", "-subj", "/CN=Rcpt", "-days", "2" },
      { "openssl", "cms", "-encrypt", "-binary", "-aes128", "-in", "c.pem", "-outform", "DER", "-out", "env.der", "c.pem" },
    };
    for (String[] command : commands)
    {
      Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
      // The merged output is drained so the process cannot block on a full pipe before waitFor.
      p.getInputStream().readAllBytes();
      assertEquals(0, p.waitFor());
    }
    BinaryReader reader = new BinaryReader(java.nio.file.Files.readAllBytes(new java.io.File(dir, "env.der").toPath()));
    reader.beginSequence();
    // The ContentInfo's type must be the CMS enveloped-data OID; its content follows under the
    // explicit [0] tag entered next.
    assertEquals("1.2.840.113549.1.7.3", reader.readOid());
    reader.enter(0xA0);
    StreamRecord enveloped = new StreamRecord();
    enveloped.readFrom(reader);
    reader.leave();
    reader.endSequence();
    assertNull(enveloped.header);
    assertEquals(1, enveloped.items.size());
    // The footer holds the encrypted content info: the inner content type and, in options, the
    // content encryption algorithm with its parameters.
    assertEquals("1.2.840.113549.1.7.1", enveloped.footer.name);
    assertEquals("2.16.840.1.101.3.4.1.2", enveloped.footer.options.oid);

    // KeyTransRecipientInfo { version, rid, keyEncryptionAlgorithm, encryptedKey }
    BinaryReader recipient = new BinaryReader(enveloped.items.get(0).encoded);
    // Skips the version, the recipient identifier and the key encryption algorithm, then reads the
    // encrypted key octets.
    recipient.beginSequence();
    recipient.readInt();
    recipient.readElement();
    new FieldSet().read(recipient);
    byte[] wrappedKey = recipient.readBytes();
    String pem = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "k.pem").toPath()), StandardCharsets.US_ASCII);
    // CertUtils.toDer turns the PEM key file into DER, which is parsed as PKCS#8.
    java.security.PrivateKey key = java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(CertUtils.toDer(pem.getBytes(StandardCharsets.US_ASCII))));
    javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key);
    javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(rsa.doFinal(wrappedKey), "AES"),
      new javax.crypto.spec.IvParameterSpec(new BinaryReader(enveloped.footer.options.value).readBytes()));
    byte[] plain = aes.doFinal(new BinaryReader(enveloped.footer.value.getBytes()).readBytes());
    // The decrypted content must equal the certificate file that was encrypted, since -binary
    // leaves its bytes as they are.
    assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File(dir, "c.pem").toPath()), plain);
  }

  @Test
  public void berDecoderJoinsIndefiniteLengthPiecesFedInChunks()
  {
    // A constructed OCTET STRING (0x24) with indefinite length (0x80) holding the pieces "abc" and
    // "de", closed by the end-of-contents bytes 0, 0.
    byte[] ber = { 0x24, (byte)0x80, 0x04, 0x03, 'a', 'b', 'c', 0x04, 0x02, 'd', 'e', 0x00, 0x00 };
    BerStreamDecoder decoder = new BerStreamDecoder();
    // The first 5 bytes end inside the first piece, after its header and one content byte, so the
    // value cannot be complete yet.
    decoder.decode(Arrays.copyOf(ber, 5), 5);
    assertFalse(decoder.complete);
    byte[] rest = Arrays.copyOfRange(ber, 5, ber.length);
    assertEquals(rest.length, decoder.decode(rest, rest.length));
    assertTrue(decoder.complete);
    assertEquals("abcde", new String(decoder.value, StandardCharsets.US_ASCII));
  }

  @Test
  public void berDecoderFedOneByteAtATimeWaitsWhereAHeaderIsSplit()
  {
    // An indefinite [0] around a definite constructed OCTET STRING of 9 bytes, then the outer
    // end-of-contents.
    byte[] ber = { (byte)0xA0, (byte)0x80, 0x24, 0x09, 0x04, 0x03, 'a', 'b', 'c', 0x04, 0x02, 'd', 'e', 0x00, 0x00 };
    BerStreamDecoder decoder = new BerStreamDecoder();
    for (byte b : ber)
      assertEquals(1, decoder.decode(new byte[] { b }, 1));
    assertTrue(decoder.complete);
    assertEquals("abcde", new String(decoder.value, StandardCharsets.US_ASCII));
  }

  @Test
  public void readerRefusesTruncatedDataAndOversizedBlocks()
  {
    // The sequence claims 5 content bytes but only 2 follow, so beginSequence refuses it at once.
    BinaryReader reader = new BinaryReader(new byte[] { 0x30, 0x05, 0x02, 0x01 });
    try
    {
      reader.beginSequence();
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(222, e.getCode());
    }
    BinaryWriter writer = new BinaryWriter();
    writer.beginSequence();
    writer.writeOctets(new byte[40]);
    writer.endSequence();
    try
    {
      // A 40-byte octet string inside the sequence is over the limit of 16 passed here, so reading
      // refuses it.
      new SerialBlock().readFrom(new BinaryReader(writer.toByteArray()), 16);
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(222, e.getCode());
    }
  }

  @Test
  public void setOfPlainElementsEncodesAgainAsDecoded()
  {
    // The elements are not in DER SET OF sort order (0x04 before 0x02), so the exact round trip
    // shows they are kept in decoded order.
    byte[] der = { 0x31, 0x07, 0x04, 0x02, 'a', 'b', 0x02, 0x01, 0x05 };
    SetOfAttributes set = new SetOfAttributes();
    set.decode(der);
    assertEquals(2, set.count());
    assertArrayEquals(der, set.getEncoded());
  }

  @Test
  public void itemListStopsAtItsOwnLengthBeforeASibling()
  {
    byte[] der = { 0x30, 0x06, 0x30, 0x01, 0x05, 0x30, 0x01, 0x06, 0x02, 0x01, 0x07 };
    ItemListBlock list = new ItemListBlock();
    // 8 is the list's own header plus its 6 content bytes; the INTEGER after it is a sibling and
    // is left unread.
    assertEquals(8, list.decode(der, 0));
    assertEquals(2, list.items.size());
  }
}
