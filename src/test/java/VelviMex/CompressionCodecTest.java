/*
 * Checks that sequence codecs decode DER bytes and re-encode them to exactly the same bytes,
 * whether optional members are present or absent, including input that arrives in two chunks. It
 * also round-trips SerializedBlock, ByteTriple and SerialBlock through BinaryWriter and
 * BinaryReader, and checks SerialBlock's size limit.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CompressionCodecTest {

    /**
     * Taking ints lets values above 0x7F be written without a cast on each one.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    private static byte[] encode(AsnElement element) {
        AsnWriter writer = new AsnWriter();
        element.encode(writer);
        return writer.toByteArray();
    }

    @Test
    public void sequenceCodecsReadAndWriteBackTheirParts() {
        // basicConstraints extension: OID, critical TRUE, OCTET STRING
        byte[] critical = bytes(0x30, 0x0F, 0x06, 0x03, 0x55, 0x1D, 0x13, 0x01, 0x01, 0xFF,
                0x04, 0x05, 0x30, 0x03, 0x01, 0x01, 0xFF);
        BlockCodec block = new BlockCodec();
        // The BOOLEAN before the OCTET STRING is kept as valueBlock, and re-encoding reproduces
        // all 17 bytes.
        block.decode(critical);
        assertTrue(block.valueBlock.isPresent());
        assertArrayEquals(critical, encode(block));
        // without the flag, and given in two chunks split right after the key
        byte[] plain = bytes(0x30, 0x0C, 0x06, 0x03, 0x55, 0x1D, 0x13, 0x04, 0x05, 0x30, 0x03, 0x01, 0x01, 0xFF);
        block = new BlockCodec();
        // The first seven bytes are the SEQUENCE header and the OID. decoded stays false until the
        // second call supplies the rest, so the codec keeps partial input between calls.
        block.decode(Arrays.copyOf(plain, 7), 0);
        assertFalse(block.decoded);
        block.decode(Arrays.copyOfRange(plain, 7, plain.length), 0);
        assertTrue(block.decoded);
        // With no BOOLEAN present, valueBlock stays empty and re-encoding leaves it out.
        assertFalse(block.valueBlock.isPresent());
        assertArrayEquals(plain, encode(block));

        // sha256WithRSAEncryption AlgorithmIdentifier: OID and NULL
        byte[] algorithm = bytes(0x30, 0x0D, 0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00);
        HeaderBodyCodec codec = new HeaderBodyCodec();
        codec.decode(algorithm);
        // The second element, NULL with tag 0x05, lands in bodyCodec.
        assertEquals(0x05, codec.bodyCodec.tag);
        assertArrayEquals(algorithm, encode(codec));

        // the optional third part is there only when a SEQUENCE follows
        byte[] two = bytes(0x30, 0x06, 0x02, 0x01, 0x07, 0x04, 0x01, 0x41);
        byte[] three = bytes(0x30, 0x0A, 0x02, 0x01, 0x07, 0x04, 0x01, 0x41, 0x30, 0x02, 0x05, 0x00);
        for (byte[] data : new byte[][] {two, three}) {
            LzmaFilterChain chain = new LzmaFilterChain();
            chain.decode(data);
            // data == three compares references, picking out the loop pass with the trailing
            // SEQUENCE.
            assertEquals(data == three, chain.lengthEncoder.isPresent());
            assertArrayEquals(data, encode(chain));
        }
    }

    @Test
    public void blocksWriteAndReadBackTheirFields() {
        SerializedBlock block = new SerializedBlock();
        block.metadata.oid = "1.2.840.113549.1.5.13";
        block.headerBytes = bytes(1, 2);
        block.bodyBytes = bytes(3);
        block.trailerBytes = bytes(4, 5, 6);
        BinaryWriter writer = new BinaryWriter();
        block.writeTo(writer);
        SerializedBlock back = new SerializedBlock();
        // readFrom gets back the OID and all three byte arrays that writeTo wrote.
        back.readFrom(new BinaryReader(writer.toByteArray()));
        assertEquals("1.2.840.113549.1.5.13", back.metadata.oid);
        assertArrayEquals(bytes(1, 2), back.headerBytes);
        assertArrayEquals(bytes(3), back.bodyBytes);
        assertArrayEquals(bytes(4, 5, 6), back.trailerBytes);

        ByteTriple triple = new ByteTriple();
        triple.tag = bytes(0x17);
        triple.nonce = bytes(0x0B);
        triple.token = bytes(0x02);
        writer = new BinaryWriter();
        triple.encode(writer);
        byte[] der = writer.toByteArray();
        // Each field is written as an INTEGER of tag 2 and length 1, three bytes each, so the
        // SEQUENCE length is 9.
        assertArrayEquals(bytes(0x30, 0x09, 0x02, 0x01, 0x17, 0x02, 0x01, 0x0B, 0x02, 0x01, 0x02), der);
        // a fourth value is read over
        writer = new BinaryWriter();
        writer.beginSequence();
        for (int v : new int[] {0x17, 0x0B, 0x02, 0x05})
            writer.writeBytes(2, bytes(v));
        writer.endSequence();
        ByteTriple read = new ByteTriple();
        // The decoder takes the first three INTEGERs and skips the fourth, 0x05.
        read.decode(new BinaryReader(writer.toByteArray()));
        assertArrayEquals(bytes(0x0B), read.nonce);
        assertArrayEquals(bytes(0x02), read.token);

        // PKCS#8-shaped: version, AlgorithmIdentifier, key octets, then attributes left unread
        writer = new BinaryWriter();
        writer.beginSequence();
        writer.writeBytes(2, bytes(0));
        FieldSet algorithm = new FieldSet();
        algorithm.oid = "1.2.840.10040.4.1";
        algorithm.write(writer);
        writer.writeBytes(bytes(9, 9, 9));
        // The context tag [0] with empty content stands for the attributes that follow the key
        // octets.
        writer.writeBytes(0xA0, bytes());
        writer.endSequence();
        der = writer.toByteArray();
        SerialBlock serial = new SerialBlock();
        serial.readFrom(new BinaryReader(der), 64);
        // headerBlock keeps the full DER of the version INTEGER (tag, length, value), and data
        // keeps the key octets.
        assertArrayEquals(bytes(2, 1, 0), serial.headerBlock.encoded);
        assertArrayEquals(bytes(9, 9, 9), serial.data);
        try {
            // A limit of 8 bytes is smaller than this encoding, so reading it fails.
            new SerialBlock().readFrom(new BinaryReader(der), 8);
            fail("block over the size limit read");
        } catch (InvalidArgumentException expected) {
        }
    }
}
