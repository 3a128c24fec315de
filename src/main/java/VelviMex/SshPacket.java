package VelviMex;

import java.io.ByteArrayOutputStream;

/**
 * Builds an SSH message field by field, big-endian as the protocol has it.
 */
class SshPacket
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void writeByte(byte b)
  {
    this.out.write(b);
  }

  public void writeShort(int v)
  {
    // write keeps only the low 8 bits. For example, writeShort(0x1234) gives 12 34, and higher
    // bits are dropped.
    this.out.write(v >>> 8);
    this.out.write(v);
  }

  public void writeInt(int v)
  {
    // For example, writeInt(0x01020304) gives 01 02 03 04, and -1 gives FF FF FF FF.
    writeShort(v >>> 16);
    writeShort(v);
  }

  /** Writes an SSH string: uint32 length, then the bytes. */
  public void writeBytes(byte[] b)
  {
    writeInt(b.length);
    this.out.write(b, 0, b.length);
  }

  public byte[] toByteArray()
  {
    return this.out.toByteArray();
  }
}
