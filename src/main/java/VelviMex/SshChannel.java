package VelviMex;

/**
 * One SSH channel of a client connection (RFC 4254 section 5). The connection hands the channel
 * the bodies of the messages addressed to it; the channel passes data on to its owner.
 */
abstract class SshChannel
{
  /** No terminal modes: just TTY_OP_END (RFC 4254 section 8). */
  protected static byte[] DEFAULT_TERMINAL_MODES = new byte[] { 0 };

  protected String name;
  /**
   * state is 0 after construction and after reset, and 1 once notifyOpen has run.
   */
  protected int state = 0;
  protected SshConnection owner = null;
  protected int channelId = 0;
  /** Signalled once the channel is open. */
  protected Object openEvent = new Object();

  public SshChannel(String name)
  {
    this.name = name;
  }

  public void reset()
  {
    this.state = 0;
  }

  public void copyFrom(SshChannel chan)
  {
  }

  /**
   * An override that does not call notifyOpen, directly or through this method, leaves the channel
   * at state 0.
   */
  public void onOpen()
  {
    notifyOpen();
  }

  /** Marks the channel open (state 1). */
  protected void notifyOpen()
  {
    this.state = 1;
  }

  /** Body of SSH_MSG_CHANNEL_DATA after the channel number: string data. */
  public abstract void onData(SshDataReader reader);

  /** Body of SSH_MSG_CHANNEL_EXTENDED_DATA after the channel number: uint32 type, string data. */
  public abstract void onExtendedData(SshDataReader reader);

  /**
   * Type-specific part of SSH_MSG_CHANNEL_REQUEST; replyRequested[0] tells whether a reply is
   * sent.
   */
  public abstract void onRequest(String type, SshDataReader reader, boolean[] replyRequested);
}
