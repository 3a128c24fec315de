/*
 * Builds DER bytes by hand with tlv and b, reads them through TaggedRecord and StatusResponse, and
 * checks which field each element lands in. tlv nests, so each record is written as the tree of
 * elements it holds.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The DER records read as the code lays them out: an RFC 3161 TSTInfo (TaggedRecord) and an
 * OCSP response (StatusResponse), assembled here element by element.
 */
public class TimestampOcspRecordsTest
{
  /**
   * Writes the tag, the length, then the concatenated parts. Bodies over 127 bytes use the
   * one-byte long form, so 200 bytes encode as 0x81 0xC8, and bodies must stay under 256 bytes.
   */
  private static byte[] tlv(int tag, byte[]... parts)
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] p : parts) body.writeBytes(p);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (body.size() > 127) out.write(0x81);
    out.write(body.size());
    out.writeBytes(body.toByteArray());
    return out.toByteArray();
  }

  private static byte[] b(int... v)
  {
    byte[] r = new byte[v.length];
    // The narrowing cast keeps the low 8 bits, so 0xA0 becomes the byte -96.
    for (int i = 0; i < v.length; i++) r[i] = (byte)v[i];
    return r;
  }

  private static final byte[] SHA256_OID = b(0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01);

  @Test
  public void timestampInfoWithAllOptionalFields()
  {
    byte[] digest = new byte[32];
    digest[0] = 0x5A;
    byte[] der = tlv(0x30,
      tlv(0x02, b(1)),
      tlv(0x06, b(0x2B, 0x06, 0x01, 0x04, 0x01, 0xA0, 0x32, 0x02, 0x03)),
      tlv(0x30, tlv(0x30, tlv(0x06, SHA256_OID), tlv(0x05)), tlv(0x04, digest)),
      tlv(0x02, b(0x12, 0x34)),
      tlv(0x18, "20261212130000Z".getBytes()),
      tlv(0x30, tlv(0x02, b(1)), tlv(0x80, b(0x01, 0xF4))),
      tlv(0x01, b(0)),
      tlv(0x02, b(42)),
      tlv(0xA0, tlv(0x82, "tsa.test".getBytes())),
      tlv(0xA1, tlv(0x30, tlv(0x06, b(0x55, 0x1D, 0x0E)), tlv(0x04, b(7)))));
    TaggedRecord tst = new TaggedRecord();
    tst.readFrom(new BinaryReader(der));
    assertEquals(1, tst.version);
    assertEquals("1.3.6.1.4.1.4146.2.3", tst.name);
    assertEquals("2.16.840.1.101.3.4.2.1", tst.header.algorithm.oid);
    assertArrayEquals(digest, tst.header.digest);
    assertArrayEquals(b(0x12, 0x34), tst.payload);
    assertEquals("20261212130000Z", tst.label);
    // The accuracy element holds 1 as an integer and 0x01F4 = 500 in a context-tagged [0] element,
    // read as seconds and millis.
    assertEquals(1, tst.key.seconds);
    assertEquals(500, tst.key.millis);
    assertFalse(tst.flag);
    assertArrayEquals(b(42), tst.data);
    // The [0]-tagged name is kept as raw bytes, inner tag and length included.
    assertArrayEquals(tlv(0x82, "tsa.test".getBytes()), tst.extra.name);
    assertEquals("2.5.29.14", tst.entries.get(0).oid);
  }

  @Test
  public void ocspResponseStatusDetailsAndTrailer()
  {
    byte[] basic = tlv(0x30, tlv(0x02, b(9)));
    byte[] der = tlv(0x30, tlv(0x0A, b(0)),
      tlv(0xA0, tlv(0x30, tlv(0x06, b(0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01)), tlv(0x04, basic))));
    // The two bytes past the end of the DER element are read into payload rather than rejected.
    byte[] withTrailer = java.util.Arrays.copyOf(der, der.length + 2);
    withTrailer[der.length] = 0x0D;
    withTrailer[der.length + 1] = 0x0A;
    StatusResponse ok = new StatusResponse();
    ok.readFrom(new BinaryReader(withTrailer));
    assertEquals("OK", ok.getStatusMessage());
    assertEquals("1.3.6.1.5.5.7.48.1.1", ok.details.responseType);
    assertArrayEquals(basic, ok.details.response);
    assertArrayEquals(b(0x0D, 0x0A), ok.payload);

    StatusResponse later = new StatusResponse();
    // A status with no [0] details leaves details null.
    later.readFrom(new BinaryReader(tlv(0x30, tlv(0x0A, b(3)))));
    assertEquals("Try again later", later.getStatusMessage());
    assertNull(later.details);
  }
}
