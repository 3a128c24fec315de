/*
 * Streams an error packet: on run it builds the packet from the stored ErrorInfo, using the
 * context's channel and charset, and writes every byte of it to the context's output.
 */
package VelviMex;

final class ByteSourceWriter extends AbstractDelegatingSource
{
  private final ErrorInfo errorInfo;
  
  public ByteSourceWriter(TaskContext context, ErrorInfo info)
  {
    super(context);
    this.errorInfo = info;
  }
  
  @Override
  public long getLength()
  {
    return -1L;
  }

  @Override
  public void run()
    throws RuntimeException
  {
    byte[] packet = PacketWriter.writeErrorPacket(context.getChannel(), this.errorInfo, context.getCharset());
    this.context.getOutput().write(packet, 0, packet.length);
  }
}
