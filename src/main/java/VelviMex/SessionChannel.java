/*
 * Session channel for an SSH connection that holds terminal request settings (pty on, vt100, 80 by
 * 24 by default), the command and input stream, and per-run results. Incoming channel events drive
 * it: onOpen marks it started and signals the open event, data and standard-error data go to the
 * owner, and requests record exit status and signal text. reset clears run state but keeps
 * terminal settings, while copyFrom takes configuration and buffer from another session channel.
 */
package VelviMex;

import java.io.InputStream;

class SessionChannel
  extends SshChannel
{
  private boolean ptyEnabled = true;
  private String terminalType = "vt100";
  private int columns = 80;
  private int rows = 24;
  private boolean agentForwarding = false;
  private byte[] terminalModes = DEFAULT_TERMINAL_MODES;
  private boolean started = false;
  private int exitStatus = 0;
  protected long byteCount = 0L;
  private String outputBuffer = "";
  private String lineSeparator = "\n";
  private String exitSignal = "";
  protected String command = "";
  protected InputStream inputStream = null;
  
  public SessionChannel(String name)
  {
    super(name);
  }
  
  @Override
  public void reset()
  {
    this.started = false;
    this.exitStatus = 0;
    this.byteCount = 0L;
    // Also zeroes the inherited state field; exitSignal keeps its last value.
    this.state = 0;
    this.outputBuffer = "";
    this.lineSeparator = "\n";
    this.command = "";
    this.inputStream = null;
  }
  
  @Override
  public void copyFrom(SshChannel chan)
  {
    // chan must be a SessionChannel or the cast throws; the terminal modes array is shared by
    // reference, not copied.
    this.outputBuffer = ((SessionChannel)chan).outputBuffer;
    this.lineSeparator = ((SessionChannel)chan).lineSeparator;
    this.command = ((SessionChannel)chan).command;
    this.inputStream = ((SessionChannel)chan).inputStream;
    this.ptyEnabled = ((SessionChannel)chan).ptyEnabled;
    this.terminalType = ((SessionChannel)chan).terminalType;
    this.columns = ((SessionChannel)chan).columns;
    this.rows = ((SessionChannel)chan).rows;
    this.agentForwarding = ((SessionChannel)chan).agentForwarding;
    this.terminalModes = ((SessionChannel)chan).terminalModes;
  }
  
  public void setStarted(boolean state)
  {
    this.started = state;
  }
  
  public void setLineSeparator(String lineSeparator)
  {
    this.lineSeparator = lineSeparator;
  }
  
  public void setCommand(String command)
  {
    this.command = command;
  }
  
  public void setPtyEnabled(boolean ptyEnabled)
  {
    this.ptyEnabled = ptyEnabled;
  }
  
  public void setTerminalType(String terminalType)
  {
    this.terminalType = terminalType;
  }
  
  public void setColumns(int columns)
  {
    this.columns = columns;
  }
  
  public void setRows(int rows)
  {
    this.rows = rows;
  }
  
  public void setAgentForwarding(boolean agentForwarding)
  {
    this.agentForwarding = agentForwarding;
  }
  
  public void setTerminalModes(byte[] terminalModes)
  {
    this.terminalModes = terminalModes;
  }
  
  public boolean isStarted()
  {
    return this.started;
  }
  
  public int getExitStatus()
  {
    return this.exitStatus;
  }
  
  public String getOutputBuffer()
  {
    return this.outputBuffer;
  }
  
  public String getLineSeparator()
  {
    return this.lineSeparator;
  }
  
  public String getCommand()
  {
    return this.command;
  }
  
  public boolean isPtyEnabled()
  {
    return this.ptyEnabled;
  }
  
  public String getTerminalType()
  {
    return this.terminalType;
  }
  
  public int getColumns()
  {
    return this.columns;
  }
  
  public int getRows()
  {
    return this.rows;
  }
  
  public boolean isAgentForwarding()
  {
    return this.agentForwarding;
  }
  
  public byte[] getTerminalModes()
  {
    return this.terminalModes;
  }
  
  public void appendLine(String line)
  {
    // Replaces the buffer with the line and adds the separator unless ByteUtils finds the line
    // null or empty or it already ends with it, e.g. "ls" with "\n" becomes "ls\n".
    if ((!ByteUtils.isNullOrEmpty(line)) && 
      (!line.endsWith(this.lineSeparator))) {
      line = line + this.lineSeparator;
    }
    this.outputBuffer = line;
  }
  
  public void notifyData(byte[] buf)
  {
    // Data is dropped when no owner is attached.
    if (this.owner != null) {
      this.owner.deliverData(
        this.channelId, this, buf);
    }
  }
  
  public void notifyErrorData(byte[] buf)
  {
    if (this.owner != null) {
      this.owner.deliverErrorData(
        this.channelId, this, buf);
    }
  }
  
  @Override
  public void onOpen()
  {
    // started is set before openEvent is signaled and listeners are notified.
    this.started = true;
    SyncUtil.signal(this.openEvent);
    notifyOpen();
  }
  
  @Override
  public void onData(SshDataReader reader)
  {
    this.notifyData(reader.readBytes());
  }
  
  @Override
  public void onExtendedData(SshDataReader reader)
  {
    int dataType = reader.readInt();
    // Type 1 is standard-error data in the SSH connection protocol; any other type is reported to
    // the owner as error 304.
    if (dataType == 1)
    {
      this.notifyErrorData(reader.readBytes());
    }
    else
    {
      this.owner.fireError(
        this.channelId, 304, 
        "Unexpected channel extended data type: " + dataType + ".");
    }
  }
  
  @Override
  public void onRequest(String reqType, SshDataReader reader, boolean[] replyRequested)
  {
    if (reqType.equals("exit-status")) {
      this.exitStatus = reader.readInt();
    } else if (reqType.equals("exit-signal"))
    {
      // An exit-signal payload holds signal name, core-dumped flag, error message and language
      // tag; only the message is kept, so exitSignal holds that text rather than the signal name.
      reader.skipString();
      reader.readBoolean();
      this.exitSignal = reader.readString("UTF8");
      reader.skipString();
    }
    else if (this.owner.ignoresKeepAlive())
    {
      // Only when the owner ignores keep-alives is an OpenSSH keepalive request left without a
      // reply; every other request, including exit-status and exit-signal, marks a reply as
      // wanted.
      if (reqType.equals("keepalive@openssh.com"))
      {
        replyRequested[0] = false;
        return;
      }
    }
    replyRequested[0] = true;
  }
}
