package VelviMex;

/**
 * A block of memory addressed by byte offset and read and written in 4-byte words (unsigned,
 * little-endian), the storage of the {@link PointerNode} lists.
 */
class MemoryBlock
{
  private final byte[] data;

  public MemoryBlock(int size)
  {
    data = new byte[size];
  }

  /** The unsigned 32-bit word at addr. */
  public long read(int addr)
  {
    // & 0xFFL keeps each byte unsigned, so bytes 01 00 00 80 read as 0x80000001, never a negative
    // value.
    return (data[addr] & 0xFFL) | (data[addr + 1] & 0xFFL) << 8 | (data[addr + 2] & 0xFFL) << 16
        | (data[addr + 3] & 0xFFL) << 24;
  }

  /** Stores the low 32 bits of value at addr. */
  public void write(int addr, long value)
  {
    // The casts keep the low 8 bits of each shift; bits above 32 are dropped.
    data[addr] = (byte) value;
    data[addr + 1] = (byte) (value >> 8);
    data[addr + 2] = (byte) (value >> 16);
    data[addr + 3] = (byte) (value >> 24);
  }
}
