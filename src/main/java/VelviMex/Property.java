package VelviMex;

/**
 * One numbered property of a {@link PropertySet}: its value bytes, read as a number (most
 * significant byte first), a type code (the first byte) or as they are. Property 51 carries the
 * compression type and the key info, so the property itself is handed out as the key info.
 */
class Property extends KeyInfo
{
  public final int id;
  public final byte[] value;

  public Property(int id, byte[] value)
  {
    this.id = id;
    this.value = value;
  }

  /** The value as a number of up to four bytes. */
  public int getInt()
  {
    int v = 0;
    // Only the last four bytes count: {1, 0, 0, 0, 2} gives 2 and {1, 2} gives 258.
    for (int i = Math.max(0, value.length - 4); i < value.length; i++) v = (v << 8) | (value[i] & 0xFF);
    return v;
  }

  /** The value as a number of up to two bytes. */
  public int getShort()
  {
    // The low two bytes of getInt: {1, 2, 3} gives 0x0203 = 515.
    return getInt() & 0xFFFF;
  }

  /** The first value byte; -1 for an empty value. */
  public int getTypeCode()
  {
    return value.length == 0 ? -1 : value[0] & 0xFF;
  }

  public KeyInfo getKeyInfo()
  {
    return this;
  }

  public byte[] getBytes()
  {
    return value;
  }
}
