/*
 * Runs remote commands over an SSH session and also reads or sets text properties: execCommand
 * treats a text whose name matches a listed property as a setting and any other text as a command
 * line. For a command, run connects (trying again only after failed connections), opens an exec
 * channel and mirrors it with a SessionChannel that has a fresh channel id. ChannelOutput replays
 * the command's stdout and stderr into that SessionChannel as SSH data message bodies. The exit
 * status or signal is rebuilt as an SSH request body too, so ExitStatus and LastOutput later read
 * from the last command's SessionChannel. The output buffer that deliverData fills is replaced for
 * each command, so the returned text covers only that command.
 */
package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;

/**
 * SSH client that runs commands (RFC 4254 section 6.5, "exec"). execCommand takes either a
 * property ("Name" reads it, "Name=Value" sets it) or a command line, which is run on the server
 * once connected. The command's output goes through a SessionChannel: standard output to the
 * events' onData and the returned text, standard error to onExtData; its exit status is then
 * the ExitStatus property.
 */
class SshConnection extends SshClientBase
{
  /**
   * Names that execCommand treats as properties, so a text that hasName matches for any of them is
   * never run as a command. Names not handled in this class, such as Host, Port, Timeout and
   * Connected, are passed on to the base handler.
   */
  private static final String[] PROPERTIES = { "SSHHost", "Host", "RemoteHost", "SSHPort", "Port", "RemotePort",
    "SSHUser", "User", "SSHPassword", "Password", "SSHCertFile", "PrivateKey", "SSHCertPassword", "Passphrase",
    "SSHAcceptServerHostKey", "Timeout", "Connected", "ExitStatus", "Verbose", "Retries", "SSHVersion",
    "LastOutput" };

  private boolean verbose = false;
  /**
   * Extra connection attempts after the first; 0 means a single attempt.
   */
  private int retries = 0;
  private int version = 2;
  /**
   * Counter for SessionChannel ids; it is incremented before use, so the first command gets 1.
   */
  private int lastChannelId = 0;
  /**
   * Channel of the most recent command; it is null until a command has run, so ExitStatus and
   * LastOutput read as an empty string before then.
   */
  private SessionChannel channel = null;
  /**
   * Collects the running command's standard output through deliverData; it is replaced at the
   * start of each run.
   */
  private ByteArrayOutputStream output = null;

  public SshConnection(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setVerbose(boolean verbose) throws InvalidArgumentException
  {
    this.verbose = verbose;
  }

  /** How many more times a failed connection attempt is made. */
  public void setRetries(int retries) throws InvalidArgumentException
  {
    this.retries = retries;
  }

  /** Only SSH protocol version 2 exists. */
  public void setVersion(int version) throws InvalidArgumentException
  {
    // Any value but 2 fails with code 101 and leaves the stored version unchanged.
    if (version != 2) {
      throw new InvalidArgumentException(101, "Unsupported SSH version: " + version + ".");
    }
    this.version = version;
  }

  public void setCompression(String list) throws InvalidArgumentException
  {
    setCompressionAlgorithms(list);
  }

  public void setCiphers(String list) throws InvalidArgumentException
  {
    setEncryptionAlgorithms(list);
  }

  public void setHostKeyAlgorithms(String list) throws InvalidArgumentException
  {
    this.hostKeyAlgorithms = list;
  }

  public void setUsername(String user) throws InvalidArgumentException
  {
    this.user = user;
  }

  public void setPort(int port) throws InvalidArgumentException
  {
    this.port = port;
  }

  public void setPassphrase(String passphrase) throws InvalidArgumentException
  {
    this.passphrase = passphrase;
  }

  public void setTimeout(int timeout) throws InvalidArgumentException
  {
    this.timeout = timeout;
  }

  public String execCommand(String text) throws InvalidArgumentException
  {
    ConfigProperty p = new ConfigProperty(text);
    for (String name : PROPERTIES) {
      // The first listed name that matches sends the whole text to handleProperty; when none
      // matches, the text is run unchanged as a command.
      if (p.hasName(name)) {
        return handleProperty(p);
      }
    }
    return run(text);
  }

  @Override
  protected String handleProperty(ConfigProperty p) throws InvalidArgumentException
  {
    // ExitStatus and LastOutput are only read here; the setter form of either falls through to the
    // base handler.
    if (p.hasName("ExitStatus") && p.isGetter()) {
      return this.channel == null ? "" : String.valueOf(this.channel.getExitStatus());
    } else if (p.hasName("LastOutput") && p.isGetter()) {
      return this.channel == null ? "" : this.channel.getOutputBuffer();
    } else if (p.hasName("Verbose")) {
      if (p.isGetter()) return String.valueOf(this.verbose);
      setVerbose(p.getBooleanValue());
    } else if (p.hasName("Retries")) {
      if (p.isGetter()) return String.valueOf(this.retries);
      setRetries(p.getIntValue());
    } else if (p.hasName("SSHVersion")) {
      if (p.isGetter()) return String.valueOf(this.version);
      setVersion(p.getIntValue());
    } else {
      return super.handleProperty(p);
    }
    return "";
  }

  /**
   * Runs one command and waits until its channel closes; returns its standard output.
   */
  private String run(String command) throws InvalidArgumentException
  {
    // Loops until connect succeeds; with retries at 2, a code 301 failure is tried again after
    // attempts 0 and 1, and the third failure is reported and thrown.
    for (int attempt = 0; ; attempt++) {
      try {
        connect();
        break;
      } catch (InvalidArgumentException e) {
        // Host key and sign-in refusals are final; only a failed connection is tried again.
        if (e.getCode() != 301 || attempt >= this.retries) {
          fireError(0, e.getCode(), e.getMessage());
          throw e;
        }
      }
    }
    SessionChannel ch = new SessionChannel("session");
    ch.owner = this;
    ch.channelId = ++this.lastChannelId;
    ch.setCommand(command);
    // Stored before the command runs, so ExitStatus and LastOutput refer to this command even when
    // it fails.
    this.channel = ch;
    this.output = new ByteArrayOutputStream();
    try (ChannelExec exec = this.session.createExecChannel(command)) {
      exec.setOut(new ChannelOutput(ch, false));
      exec.setErr(new ChannelOutput(ch, true));
      exec.open().verify(timeoutMillis());
      ch.onOpen();
      // The channel closes once all output has passed through ChannelOutput; if the wait ends
      // without CLOSED, the command counts as timed out with code 302.
      Set<ClientChannelEvent> events = exec.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeoutMillis());
      if (!events.contains(ClientChannelEvent.CLOSED)) {
        throw new InvalidArgumentException(302, "Timeout while running the command.");
      }
      // Receives the SessionChannel's answer to the request; it is not read again here.
      boolean[] reply = new boolean[1];
      if (exec.getExitStatus() != null) {
        // Rebuilds the body of an "exit-status" request, a single uint32; for example, status 3
        // gives the bytes 00 00 00 03.
        SshPacket p = new SshPacket();
        p.writeInt(exec.getExitStatus().intValue());
        ch.onRequest("exit-status", new SshDataReader(p.toByteArray()), reply);
      } else if (exec.getExitSignal() != null) {
        // Rebuilds the "exit-signal" body: the signal name as a string, a core-dumped flag of
        // false, a message string and an empty language tag string.
        SshPacket p = new SshPacket();
        p.writeBytes(exec.getExitSignal().getBytes("UTF-8"));
        p.writeByte((byte) 0);
        p.writeBytes(("Killed by signal " + exec.getExitSignal()).getBytes("UTF-8"));
        p.writeBytes(new byte[0]);
        ch.onRequest("exit-signal", new SshDataReader(p.toByteArray()), reply);
      }
    } catch (IOException e) {
      // An I/O failure while opening the channel or waiting on it becomes code 302 and is reported
      // with this command's channel id before it is thrown.
      InvalidArgumentException ex = remoteError("Cannot run command", e);
      fireError(ch.channelId, ex.getCode(), ex.getMessage());
      throw ex;
    }
    String text = new String(this.output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    // The last line of output is appended to the channel; with a "\n" separator, "a\nb\n" splits
    // into "a" and "b" and appends "b", while output made only of separators splits to nothing and
    // appends an empty line.
    String[] lines = text.split(ch.getLineSeparator());
    ch.appendLine(lines.length == 0 ? "" : lines[lines.length - 1]);
    return text;
  }

  /** Standard output of a channel, from its SessionChannel. */
  void deliverData(int channelId, SshChannel ch, byte[] buf)
  {
    // Output is added to the returned text before listeners see it.
    this.output.write(buf, 0, buf.length);
    if (this.events instanceof SshEventListener) {
      ((SshEventListener) this.events).onData(buf);
    }
  }

  /** Standard error of a channel, from its SessionChannel. */
  void deliverErrorData(int channelId, SshChannel ch, byte[] buf)
  {
    // Standard error reaches only the listeners and is not part of the returned text.
    if (this.events instanceof SshEventListener) {
      ((SshEventListener) this.events).onExtData(buf);
    }
  }

  void fireError(int channelId, int code, String message)
  {
    // Errors reach only an SshEventListener, and the channel id is not passed on.
    if (this.events instanceof SshEventListener) {
      ((SshEventListener) this.events).logError(code, message);
    }
  }

  /** Keep-alive requests are answered. */
  boolean ignoresKeepAlive()
  {
    return false;
  }

  @Override
  protected void fireHostKey(byte[] blob, String sha256, String md5, String algorithm, int bits, boolean[] answer)
  {
    // The SHA256 fingerprint goes in the memo position and the algorithm fills both the type and
    // the key type; the listener may change answer[0].
    if (this.events instanceof SshEventListener) {
      ((SshEventListener) this.events).onKeyData(blob, algorithm, String.valueOf(bits), sha256, algorithm, md5, answer);
    }
  }

  /**
   * This component reports no transfer progress.
   */
  @Override
  protected void fireTransfer(int direction, String local, String remote, long bytes, int percent, byte[] chunk)
  {
  }

  /**
   * Hands what the command writes to the channel as the body of an SSH_MSG_CHANNEL_DATA (string
   * data) or, for standard error, SSH_MSG_CHANNEL_EXTENDED_DATA (uint32 1, string data).
   */
  private static class ChannelOutput extends OutputStream
  {
    private final SessionChannel ch;
    /**
     * Selects extended-data framing with data type 1 instead of plain channel data.
     */
    private final boolean stderr;

    ChannelOutput(SessionChannel ch, boolean stderr)
    {
      this.ch = ch;
      this.stderr = stderr;
    }

    @Override
    public void write(int b)
    {
      // Single bytes go through the array path, so each one becomes its own data message.
      write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
      // For "hi" on stdout the body is 00 00 00 02 68 69; on stderr the bytes 00 00 00 01 come
      // first.
      SshPacket p = new SshPacket();
      if (this.stderr) {
        p.writeInt(1);
      }
      p.writeBytes(java.util.Arrays.copyOfRange(b, off, off + len));
      if (this.stderr) {
        this.ch.onExtendedData(new SshDataReader(p.toByteArray()));
      } else {
        this.ch.onData(new SshDataReader(p.toByteArray()));
      }
    }
  }
}
