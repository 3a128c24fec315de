/*
 * Tests the DER-style message record classes by decoding hand-built byte arrays and re-encoding
 * them. The cases are a three-part SEQUENCE, a frame whose body is nested in its header, choice,
 * list and optional-extension records, a flat binary RecordHeader wrapped in a PayloadFrame,
 * TimingRecord defaults, and an OpenPGP marker packet. BinaryWriter and BinaryReader carry the
 * bytes between writing and reading.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MessageRecordsTest
{
  /**
   * Taking ints lets values such as 0xAB be written without a (byte) cast on each one.
   */
  private static byte[] bytes(int... b)
  {
    byte[] out = new byte[b.length];
    for (int i = 0; i < b.length; i++) out[i] = (byte)b[i];
    return out;
  }

  @Test
  public void sequenceMessageDecodesItsThreePartsAndEncodesThemBack()
  {
    // SEQUENCE { INTEGER 5, OCTET STRING AB CD, UTF8String "hi" }
    byte[] der = bytes(0x30, 0x0B, 0x02, 0x01, 0x05, 0x04, 0x02, 0xAB, 0xCD, 0x0C, 0x02, 'h', 'i');
    SequenceMessage m = new SequenceMessage();
    m.decode(der);
    assertTrue(m.headerPart.valid && m.bodyPart.valid && m.trailerPart.valid);
    // Decoding and then re-encoding must reproduce the input byte for byte.
    assertArrayEquals(der, m.getEncoded());

    SequenceMessage cut = new SequenceMessage();
    try
    {
      // The first 8 bytes end inside the OCTET STRING: it declares 2 bytes, but only AB is
      // present, so the body part must be left invalid.
      cut.decode(Arrays.copyOf(der, 8));
      fail("truncated input decoded");
    }
    catch (InvalidArgumentException expected)
    {
      assertFalse(cut.bodyPart.valid);
    }
  }

  @Test
  public void messageFrameCarriesItsBodyAsTheHeaderParameters()
  {
    MessageFrame frame = new MessageFrame();
    frame.header.oid = "1.2.3";
    frame.body.encoded = bytes(0x04, 0x01, 0x7F);
    frame.footer.oid = "1.2.4";
    BinaryWriter w = new BinaryWriter();
    frame.writeTo(w);
    byte[] der = w.toByteArray();
    // The outer 30 0F holds 15 bytes. The header SEQUENCE (30 07) holds the OID 1.2.3 as 06 02 2A
    // 03 followed by the body 04 01 7F. Then comes the footer 30 04 with the OID 1.2.4, 6 bytes,
    // making 9 + 6 = 15.
    assertArrayEquals(bytes(0x30, 0x0F, 0x30, 0x07, 0x06, 0x02, 0x2A, 0x03, 0x04, 0x01, 0x7F,
      0x30, 0x04, 0x06, 0x02, 0x2A, 0x04), der);

    MessageFrame back = new MessageFrame();
    back.readFrom(new BinaryReader(der));
    assertArrayEquals(frame.body.encoded, back.body.encoded);
    assertEquals("1.2.4", back.footer.oid);
  }

  @Test
  public void choiceListAndFrameRecordsReadTheirElements()
  {
    MessageUnion compound = new MessageUnion();
    // Context tag A0 holding INTEGER 1 and NULL selects the compound side with two parts, leaving
    // scalar null.
    compound.readFrom(new BinaryReader(bytes(0xA0, 0x05, 0x02, 0x01, 0x01, 0x05, 0x00)));
    assertNull(compound.scalar);
    assertEquals(2, compound.compound.parts.size());
    MessageUnion scalar = new MessageUnion();
    // A universal INTEGER selects the scalar side, which keeps the whole tag-length-value.
    scalar.readFrom(new BinaryReader(bytes(0x02, 0x01, 0x09)));
    assertNull(scalar.compound);
    assertArrayEquals(bytes(0x02, 0x01, 0x09), scalar.scalar.encoded);

    ItemList list = new ItemList();
    list.readFrom(new BinaryReader(bytes(0x30, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x02)));
    assertEquals(2, list.items.size());
    assertArrayEquals(bytes(0x02, 0x01, 0x02), list.items.get(1).encoded);

    FrameData plain = new FrameData();
    // With nothing after the OCTET STRING the extension stays null. In the second case the
    // trailing NULL 05 00 becomes the extension.
    plain.readFrom(new BinaryReader(bytes(0x30, 0x03, 0x04, 0x01, 0x11)));
    assertArrayEquals(bytes(0x11), plain.data);
    assertNull(plain.extension);
    FrameData extended = new FrameData();
    extended.readFrom(new BinaryReader(bytes(0x30, 0x05, 0x04, 0x01, 0x11, 0x05, 0x00)));
    assertArrayEquals(bytes(0x05, 0x00), extended.extension.encoded);
  }

  @Test
  public void recordHeaderInsideRecordStateAndPayloadFrame()
  {
    // lsn 7, 32-byte prefix, 200-byte payload, rowCount 3, flags 1, properties 41 (page size 4096)
    // and 43 (sequence 9)
    ByteCodec c = new ByteCodec();
    c.writeInt(7);
    c.writeBytes(new byte[32]);
    c.writeByte(200);
    c.writeBytes(new byte[200]);
    c.writeInt(3);
    c.writeByte(1);
    // Properties are tag, length, value. Tag 41 with 10 00 is read as 4096 and tag 43 with 00 00
    // 00 09 as 9, so values are big-endian. No compression property is given, hence -1 below.
    c.writeBytes(bytes(41, 2, 0x10, 0x00, 43, 4, 0, 0, 0, 9));
    byte[] flat = c.toByteArray();

    BinaryWriter w = new BinaryWriter();
    // Context [0] wraps a SEQUENCE of INTEGER version 1, the flat header as an OCTET STRING and an
    // empty SET (0x31), followed by a FieldSet OID and a raw NULL payload.
    w.beginWrite(0xA0);
    w.beginSequence();
    w.writeBytes(2, bytes(1));
    w.writeBytes(flat);
    w.beginWrite(0x31);
    w.endWrite();
    w.endSequence();
    // The instance initializer sets oid before write is called.
    new FieldSet() { { oid = "1.2.3"; } }.write(w);
    w.writeRawBytes(bytes(0x05, 0x00));
    w.endWrite();

    PayloadFrame frame = new PayloadFrame();
    frame.writeTo(new BinaryReader(w.toByteArray()), 0xA0);
    RecordHeader h = frame.header.header;
    assertEquals(1, frame.header.version);
    assertEquals(200, h.payload.length);
    assertEquals(9, h.getSequence());
    assertEquals(4096, h.getPageSize());
    assertEquals(-1, h.getCompression());
    assertEquals("1.2.3", frame.footer.oid);
    assertArrayEquals(bytes(0x05, 0x00), frame.payload);
    // The parsed header must serialise back to exactly the flat bytes built above.
    assertArrayEquals(flat, h.toBytes());

    try
    {
      // 40 bytes cover 4 for lsn, 32 for the prefix and 1 for the length byte, but only 3 of the
      // 200 payload bytes.
      new RecordHeader().parse(Arrays.copyOf(flat, 40), new int[] { 0 });
      fail("truncated header parsed");
    }
    catch (InvalidArgumentException expected)
    {
    }
  }

  @Test
  public void timingRecordStartsAtVersion17WithNoLimit()
  {
    TimingRecord r = new TimingRecord();
    assertEquals(17, r.getVersion());
    assertEquals(0L, r.getEndTime());
    assertEquals(-1L, r.getLimit());
    // 1L << 40 lies beyond int range, so this checks that the duration is kept as a long.
    r.setDuration(1L << 40);
    assertEquals(1L << 40, r.getDuration());
  }

  @Test
  public void defaultMessageIsAnOpenPgpMarkerPacket()
  {
    // 0xCA is a new-format OpenPGP header for packet tag 10 with length 0.
    assertArrayEquals(bytes(0xCA, 0x00), new DefaultMessage().getEncoded());
    DefaultMessage m = new DefaultMessage();
    // 0xA8 is the old-format header for tag 10 with a one-byte length, here 3.
    m.decode(bytes(0xA8, 0x03, 'P', 'G', 'P'));
    m.ensureLoaded();
    assertEquals("PGP", m.body.getText());
  }
}
