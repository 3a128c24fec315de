package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;

/**
 * The remote command runner behind {@link SqlClient}: runs a command on an SSH server (Apache
 * MINA sshd, through {@link SshOptions}) and answers its output. Everything is reached through
 * properties (see {@link #query}). Lines given before the command runs are its input. With
 * RemotePath set, the command runs in that folder. With VerifyServer set, the server's host key
 * is accepted only when onResult says so; otherwise any key is accepted. A connection that fails is tried RetryCount more times.
 */
class SqlEngine extends SshOptions
{
  private String command = "";
  private String remotePath = "";
  /**
   * onResult shows the fingerprint in this algorithm first. The comparison ignores case.
   */
  private String hashAlgorithm = "SHA256";
  private boolean verifyServer = true;
  private boolean verbose = false;
  /**
   * With 0, a connection is tried once; with N, up to N + 1 times.
   */
  private int retryCount = 0;
  /**
   * Lines set with setKeyStoreOptions build up here and become the input of the next command only.
   */
  private final ByteArrayOutputStream input = new ByteArrayOutputStream();

  public SqlEngine(Object events, Object owner)
  {
    super(events, owner);
  }

  /** Connects (true) or disconnects (false); nothing happens while the defaults are set. */
  public void setActive(boolean active) throws InvalidArgumentException
  {
    if (this.initializing) {
      return;
    }
    if (active) open(); else close();
  }

  public void setPort(int port) throws InvalidArgumentException
  {
    // 0 or a negative port means the SSH default port 22.
    this.port = port > 0 ? port : 22;
  }

  public void setUser(String user) throws InvalidArgumentException
  {
    this.user = user;
  }

  public void setPassword(String password) throws InvalidArgumentException
  {
    this.password = password;
  }

  public void setHost(String host) throws InvalidArgumentException
  {
    this.host = host;
  }

  /** A cipher list in SSH names; names the SSH library lacks (e.g. "3DES") leave its defaults. */
  public void setEncryptionAlgorithm(String value) throws InvalidArgumentException
  {
    setEncryptionAlgorithms(value);
  }

  /** A private key file (OpenSSH or PEM) to sign in with. */
  public void setKeyFile(String file) throws InvalidArgumentException
  {
    this.privateKey = file;
  }

  public void setKeyType(int value) throws InvalidArgumentException
  {
    setting("KeyType", value);
  }

  public void setVerifyServer(boolean value) throws InvalidArgumentException
  {
    this.verifyServer = value;
  }

  public void setVerbose(boolean value) throws InvalidArgumentException
  {
    this.verbose = value;
  }

  public void setProxyHost(String value) throws InvalidArgumentException
  {
    setting("ProxyHost", value);
  }

  public void setProxyUser(String value) throws InvalidArgumentException
  {
    setting("ProxyUser", value);
  }

  public void setProxyPassword(String value) throws InvalidArgumentException
  {
    setting("ProxyPassword", value);
  }

  public void setProxyPort(int value) throws InvalidArgumentException
  {
    setting("ProxyPort", value);
  }

  public void setKeepAlive(boolean value) throws InvalidArgumentException
  {
    setting("KeepAlive", value);
  }

  public void setLocalHost(String value) throws InvalidArgumentException
  {
    setting("LocalHost", value);
  }

  public void setLocalPort(int value) throws InvalidArgumentException
  {
    setting("LocalPort", value);
  }

  /** The command that reading Execute runs. */
  public void setCommand(String value) throws InvalidArgumentException
  {
    this.command = value;
  }

  public void setRemotePath(String value) throws InvalidArgumentException
  {
    this.remotePath = value;
  }

  /** The fingerprint onResult shows first: SHA256 or MD5. */
  public void setHashAlgorithm(String value) throws InvalidArgumentException
  {
    // Either name is accepted in any letter case and stored as given.
    if (!value.equalsIgnoreCase("SHA256") && !value.equalsIgnoreCase("MD5")) {
      throw new InvalidArgumentException(101, "Unsupported hash algorithm: " + value + ".");
    }
    this.hashAlgorithm = value;
  }

  /** Only 0, a direct connection: the SSH library here reaches no server through a firewall. */
  public void setFirewallType(int value) throws InvalidArgumentException
  {
    if (value != 0) {
      throw new InvalidArgumentException(101, "Unsupported firewall type: " + value + ".");
    }
  }

  public void setRetryCount(int value) throws InvalidArgumentException
  {
    this.retryCount = value;
  }

  public void setPrompt(String value) throws InvalidArgumentException
  {
    setting("Prompt", value);
  }

  public void setTimeout(int value) throws InvalidArgumentException
  {
    this.timeout = value;
  }

  /**
   * Adds a line to the input of the next command: a text record as it is, any other record as
   * its fields (number, source, destination, extra) split by tabs.
   */
  public void setKeyStoreOptions(KeyStoreOptions record) throws InvalidArgumentException
  {
    // AUTO records go out as their path text. For any other record the four fields are joined by
    // tabs; a null field is written as "null".
    String line = record.getStoreType() == KeyStoreOptions.AUTO ? record.getStorePath()
      : record.getStoreType() + "\t" + record.getStorePath() + "\t" + record.getStorePassword() + "\t" + record.getSubject();
    // Each line ends in \n and is sent as UTF-8.
    byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
    input.write(b, 0, b.length);
  }

  /**
   * Reads ("Name") or sets ("Name=Value") a property: Host, Port, User, Password, PrivateKey,
   * Timeout, Command, RemotePath, VerifyServer, HashAlgorithm, RetryCount, Verbose, Active and
   * the other settings. Reading "Execute" runs Command and answers its output.
   */
  public String query(String text) throws InvalidArgumentException
  {
    return config(text);
  }

  @Override
  protected String handleProperty(ConfigProperty p) throws InvalidArgumentException
  {
    // Execute can only be read; setting it falls through to the base class.
    if (p.hasName("Execute") && p.isGetter()) {
      return execute();
    } else if (p.hasName("Command")) {
      if (p.isGetter()) return this.command;
      setCommand(p.getValue());
    } else if (p.hasName("RemotePath")) {
      if (p.isGetter()) return this.remotePath;
      setRemotePath(p.getValue());
    } else if (p.hasName("VerifyServer")) {
      if (p.isGetter()) return String.valueOf(this.verifyServer);
      setVerifyServer(p.getBooleanValue());
    } else if (p.hasName("HashAlgorithm")) {
      if (p.isGetter()) return this.hashAlgorithm;
      setHashAlgorithm(p.getValue());
    } else if (p.hasName("RetryCount")) {
      if (p.isGetter()) return String.valueOf(this.retryCount);
      setRetryCount(p.getIntValue());
    } else if (p.hasName("Verbose")) {
      if (p.isGetter()) return String.valueOf(this.verbose);
      setVerbose(p.getBooleanValue());
    } else if (p.hasName("Active")) {
      if (p.isGetter()) return String.valueOf(isConnected());
      setActive(p.getBooleanValue());
    } else {
      return super.handleProperty(p);
    }
    // Setters answer an empty string.
    return "";
  }

  /**
   * Runs Command and answers its output. Each output line goes to onText, the exit status to
   * onCode; a status other than 0 is also reported by onError.
   */
  private String execute() throws InvalidArgumentException
  {
    String cmd = command;
    // An empty command is refused before any connection is made.
    if (cmd.isEmpty()) {
      throw new InvalidArgumentException(101, "No command to run.");
    }
    if (remotePath.length() > 0) {
      // The path is single-quoted for the shell, each ' written as '\'' (close, escaped quote,
      // reopen). Example: /a'b gives cd '/a'\''b' && cmd. With &&, the command runs only if the cd
      // succeeds.
      cmd = "cd '" + remotePath.replace("'", "'\\''") + "' && " + cmd;
    }
    open();
    SqlEventHandler events = (SqlEventHandler) this.events;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Integer status;
    try (ChannelExec channel = this.session.createExecChannel(cmd))
    {
      // The buffered input is handed over and cleared before the channel opens, so it feeds one
      // command only, even one that then fails.
      channel.setIn(new ByteArrayInputStream(input.toByteArray()));
      input.reset();
      // Stream numbers 1 for output and 2 for error output are the numbers onBlock reports.
      channel.setOut(new Tee(1, out, events));
      channel.setErr(new Tee(2, err, events));
      if (verbose) {
        events.onMessage(0, "Running: " + cmd);
      }
      // The channel must open within the timeout, or verify throws.
      channel.open().verify(timeoutMillis());
      // This wait also ends at the timeout. If the channel has not closed by then, the exit status
      // can still be missing.
      channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeoutMillis());
      status = channel.getExitStatus();
    }
    catch (IOException e)
    {
      throw remoteError("Cannot run " + cmd, e);
    }
    // Output is decoded and split only after the command ends, so every onText call comes after
    // all onBlock calls.
    String result = new String(out.toByteArray(), StandardCharsets.UTF_8);
    for (String line : lines(result)) {
      events.onText(line);
    }
    for (String line : lines(new String(err.toByteArray(), StandardCharsets.UTF_8))) {
      events.onMessage(1, line);
    }
    // A missing exit status counts as -1, which onError also reports.
    int code = status == null ? -1 : status.intValue();
    events.onCode(code);
    if (code != 0) {
      events.onError(code, "The command ended with status " + code + ".");
    }
    return result;
  }

  private static String[] lines(String text)
  {
    // Splits on \n and \r\n. Empty output gives no lines, and split drops trailing empty strings,
    // so a final newline adds no empty line.
    return text.isEmpty() ? new String[0] : text.split("\r?\n");
  }

  private void open() throws InvalidArgumentException
  {
    if (isConnected()) {
      return;
    }
    // Only errors with code 301 are retried; any other error is thrown at once. Example:
    // RetryCount 2 gives up to 3 attempts. A negative count gives one.
    for (int attempt = 0; ; attempt++)
    {
      try {
        connect();
        break;
      } catch (InvalidArgumentException e) {
        if (e.getCode() != 301 || attempt >= retryCount) {
          throw e;
        }
      }
    }
    ((SqlEventHandler) this.events).onStatus("Connected", 0, this.host + ":" + this.port);
  }

  private void close()
  {
    // Disconnected is reported only when there was a connection, so a second close reports
    // nothing.
    boolean was = isConnected();
    disconnect();
    if (was) {
      ((SqlEventHandler) this.events).onStatus("Disconnected", 0, this.host + ":" + this.port);
    }
  }

  protected void fireHostKey(byte[] blob, String sha256, String md5, String algorithm, int bits, boolean[] answer)
  {
    // With VerifyServer off, every host key is accepted and onResult is not raised.
    if (!verifyServer) {
      answer[0] = true;
      return;
    }
    // The fingerprint in HashAlgorithm goes first and the other second. answer goes to onResult,
    // which can change answer[0].
    boolean md5First = hashAlgorithm.equalsIgnoreCase("MD5");
    ((SqlEventHandler) this.events).onResult(blob, md5First ? md5 : sha256, md5First ? sha256 : md5, algorithm, answer);
  }

  protected void fireTransfer(int direction, String local, String remote, long bytes, int percent, byte[] chunk)
  {
  }

  /** Keeps a stream's output and reports each chunk by onBlock. */
  private static class Tee extends OutputStream
  {
    private final int stream;
    private final ByteArrayOutputStream copy;
    private final SqlEventHandler events;

    Tee(int stream, ByteArrayOutputStream copy, SqlEventHandler events)
    {
      this.stream = stream;
      this.copy = copy;
      this.events = events;
    }

    public void write(int b)
    {
      // A single byte goes through the array write, so it too reaches onBlock.
      write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len)
    {
      copy.write(b, off, len);
      // copy.size() after the write is this stream's byte total. Example: chunks of 10 and 5 bytes
      // report 10, then 15. The chunk is copied because the caller may reuse b.
      events.onBlock(stream, copy.size(), 0, java.util.Arrays.copyOfRange(b, off, off + len));
    }
  }
}
