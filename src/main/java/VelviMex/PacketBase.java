package VelviMex;

/**
 * OpenPGP packet base under the names the signature subpackets use (see {@link DataElement}):
 * the body is written by {@link #encodeBody} and read by {@link #decodeBody}.
 */
abstract class PacketBase extends DataElement
{
  /**
   * A packet is not critical unless init marks it.
   */
  private boolean critical = false;

  /** Sets the packet type and whether it is marked critical. */
  protected void init(int type, boolean critical)
  {
    setType(type);
    this.critical = critical;
  }

  public boolean isCritical()
  {
    return critical;
  }

  /**
   * Same as ensureLoaded, under the name the packets use.
   */
  protected void ensureDecoded()
  {
    ensureLoaded();
  }

  protected abstract void encodeBody(PacketBuffer buffer) throws InvalidArgumentException;

  protected abstract void decodeBody() throws InvalidArgumentException;

  @Override
  protected void writeTo(Counter buf) throws InvalidArgumentException
  {
    // The body is built in its own buffer, then appended to the output in one piece.
    PacketBuffer body = new PacketBuffer();
    encodeBody(body);
    buf.append(body.getBytes(), body.getLength());
  }

  @Override
  protected void readFrom() throws InvalidArgumentException
  {
    decodeBody();
  }

  protected void writeInt(PacketBuffer buf, int value, int size)
  {
    writeNumber(buf, value, size);
  }

  /**
   * The number is cast to int, so for sizes above four bytes the high bits are lost.
   */
  protected int readInt(int size)
  {
    return (int)readNumber(size);
  }
}
