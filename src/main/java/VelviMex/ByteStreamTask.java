/*
 * Writes prepare-statement packets for the second column set to the wrapped source's output. The
 * packets are built with the source's channel, charset and protocol version.
 */
package VelviMex;

final class ByteStreamTask extends AbstractDelegatingSource
{
  private ColumnSetBase source2 = null;

  public ByteStreamTask(TaskContext taskContext, ColumnSetBase source2)
  {
    super(taskContext);
    this.source2 = source2;
  }

  @Override
  public void execute() throws RuntimeException
  {
    byte[] _bytes = new byte[0];
    try
    {
      _bytes = PacketWriter.writePrepareStatementPackets(source.getChannel(), source2, false, source.getCharset(), source.getProtocolVersion());
    }
    catch (Exception e)
    {
      // Any failure while building packets is rethrown unchecked, with its message and cause kept,
      // and nothing is written.
      throw new RuntimeException(ExceptionUtil.getMessage(e), e);
    }
    source.getOutput().write(_bytes, 0, _bytes.length);
  }

  @Override
  public long getContentLength()
  {
    // The length is not computed ahead; every instance returns -1.
    return -1;
  }

}
