package VelviMex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.config.NamedFactoriesListParseResult;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;

/**
 * Settings and connection shared by the SSH client components. The SSH protocol itself is run by
 * Apache MINA sshd; this class opens the connection with the configured algorithms, checks the
 * server's host key, signs in with a password or a private key, and copies files over SFTP.
 *
 * Errors: 301 connection failed, 302 remote operation failed, 1001 host key rejected,
 * 1002 authentication failed, 1003 private key unreadable (plus TransferState's 303, 306, 1107, 1108).
 */
abstract class SshOptions extends ComponentBase
{
  protected String host = "";
  protected int port = 22;
  protected String user = "";
  protected String password = "";
  protected String privateKey = "";
  protected String passphrase = "";
  /**
   * In seconds. 0 or a negative value means connect, sign-in and command waits have no limit.
   */
  protected int timeout = 60;
  /** SHA256 or MD5 fingerprint of the accepted host key, or "*" for any; otherwise the events decide. */
  protected String acceptHostKey = "";
  /**
   * Comma-separated lists. Empty means the library defaults, and names the library does not know
   * are dropped.
   */
  protected String compressionAlgorithms = "";
  protected String encryptionAlgorithms = "";
  protected String macAlgorithms = "";
  protected String hostKeyAlgorithms = "";
  /** A client key given as a certificate handle, used like PrivateKey. */
  protected KeyStoreOptions certificate = null;

  /**
   * connect creates client, session and sftp together. disconnect clears all three.
   */
  private org.apache.sshd.client.SshClient client = null;
  protected ClientSession session = null;
  private SftpClient sftp = null;

  public SshOptions(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setCompressionAlgorithms(String list) throws InvalidArgumentException
  {
    this.compressionAlgorithms = list;
  }

  public void setEncryptionAlgorithms(String list) throws InvalidArgumentException
  {
    this.encryptionAlgorithms = list;
  }

  public void setMacAlgorithms(String list) throws InvalidArgumentException
  {
    this.macAlgorithms = list;
  }

  /**
   * Properties every SSH client has; the rest go to the base, which refuses them.
   */
  @Override
  protected String handleProperty(ConfigProperty p) throws InvalidArgumentException
  {
    if (p.hasName("SSHHost") || p.hasName("Host") || p.hasName("RemoteHost")) {
      if (p.isGetter()) return this.host;
      this.host = p.getValue();
    } else if (p.hasName("SSHPort") || p.hasName("Port") || p.hasName("RemotePort")) {
      if (p.isGetter()) return String.valueOf(this.port);
      this.port = p.getIntValue();
    } else if (p.hasName("SSHUser") || p.hasName("User")) {
      if (p.isGetter()) return this.user;
      this.user = p.getValue();
    } else if (p.hasName("SSHPassword") || p.hasName("Password")) {
      if (p.isGetter()) return this.password;
      this.password = p.getValue();
    } else if (p.hasName("SSHCertFile") || p.hasName("PrivateKey")) {
      if (p.isGetter()) return this.privateKey;
      this.privateKey = p.getValue();
    } else if (p.hasName("SSHCertPassword") || p.hasName("Passphrase")) {
      if (p.isGetter()) return this.passphrase;
      this.passphrase = p.getValue();
    } else if (p.hasName("SSHAcceptServerHostKey")) {
      if (p.isGetter()) return this.acceptHostKey;
      this.acceptHostKey = p.getValue();
    } else if (p.hasName("Timeout")) {
      if (p.isGetter()) return String.valueOf(this.timeout);
      this.timeout = p.getIntValue();
    } else if (p.hasName("Connected")) {
      if (p.isGetter()) return String.valueOf(isConnected());
      // Setting Connected=true connects and may throw. Setting it to false disconnects.
      if (p.getBooleanValue()) connect(); else disconnect();
    } else {
      return super.handleProperty(p);
    }
    return "";
  }

  public boolean isConnected()
  {
    return this.session != null && this.session.isOpen();
  }

  /**
   * Opens the connection and signs in, unless already connected.
   */
  protected void connect() throws InvalidArgumentException
  {
    if (isConnected()) {
      return;
    }
    // This clears a client left from a session that has since closed, before a new client is
    // built.
    disconnect();
    // The array lets the verifier lambda record a refusal. A host-key rejection and a network
    // failure both surface as IOException, and this flag tells them apart.
    final boolean[] rejected = new boolean[] { false };
    this.client = org.apache.sshd.client.SshClient.setUpDefaultClient();
    // Must run after the client is created and before it starts, so the configured lists apply to
    // this connection.
    applyAlgorithms();
    this.client.setServerKeyVerifier((s, address, key) -> {
      rejected[0] = !checkHostKey(key);
      return !rejected[0];
    });
    this.client.start();
    long ms = timeoutMillis();
    try {
      this.session = this.client.connect(this.user, this.host, this.port).verify(ms).getSession();
    } catch (IOException e) {
      disconnect();
      if (rejected[0]) {
        throw new InvalidArgumentException(1001, "Server host key rejected.");
      }
      throw new InvalidArgumentException(301, "Cannot connect to " + this.host + ":" + this.port + ": " + e.getMessage());
    }
    // An empty password adds no password identity. A password and keys may be offered together.
    if (this.password.length() > 0) {
      this.session.addPasswordIdentity(this.password);
    }
    try {
      if (this.privateKey.length() > 0) {
        this.session.addPublicKeyIdentity(loadKey(this.privateKey, null, this.passphrase));
      }
      // Encoded certificate bytes take precedence. An empty encoding falls back to reading the
      // store path as a key file.
      if (this.certificate != null) {
        byte[] pem = this.certificate.getEncoded();
        this.session.addPublicKeyIdentity(pem.length > 0 ? loadKey("certificate", pem, this.certificate.getStorePassword())
          : loadKey(this.certificate.getStorePath(), null, this.certificate.getStorePassword()));
      }
    } catch (InvalidArgumentException e) {
      // The session is open but not signed in. Without disconnect, the next connect() would find
      // isConnected true and skip sign-in.
      disconnect();
      throw e;
    }
    try {
      this.session.auth().verify(ms);
    } catch (IOException e) {
      disconnect();
      // The host key check can also end the session during authentication, so the rejection flag
      // is checked again here.
      if (rejected[0]) {
        throw new InvalidArgumentException(1001, "Server host key rejected.");
      }
      throw new InvalidArgumentException(1002, "Authentication failed for user " + this.user + ": " + e.getMessage());
    }
  }

  public void disconnect()
  {
    try {
      if (this.sftp != null) this.sftp.close();
      if (this.session != null) this.session.close();
      if (this.client != null) this.client.stop();
    } catch (IOException e) {
      // closing: nothing left to do
    }
    // The fields are cleared even when closing threw, so the next connect starts fresh.
    this.sftp = null;
    this.session = null;
    this.client = null;
  }

  /** Reads a private key (OpenSSH or PEM) from the given bytes, or else from the named file. */
  private static KeyPair loadKey(String name, byte[] pem, String password) throws InvalidArgumentException
  {
    try (InputStream in = pem != null ? new java.io.ByteArrayInputStream(pem) : new FileInputStream(name)) {
      // Only the first key pair found is used. A source with none gives 1003 below.
      for (KeyPair kp : SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName(name), in,
          FilePasswordProvider.of(password))) {
        return kp;
      }
    } catch (Exception e) {
      throw new InvalidArgumentException(1003, "Cannot read private key " + name + ": " + e.getMessage());
    }
    throw new InvalidArgumentException(1003, "No key found in " + name + ".");
  }

  /**
   * Offers only the configured algorithms that the SSH library has; an empty or wholly unknown
   * list leaves its defaults.
   */
  private void applyAlgorithms()
  {
    // For example, "aes128-ctr,nosuch" offers only aes128-ctr, and "nosuch" alone keeps the
    // defaults.
    List<String> names = known(BuiltinCiphers.parseCiphersList(this.encryptionAlgorithms));
    if (!names.isEmpty()) this.client.setCipherFactoriesNames(names);
    names = known(BuiltinMacs.parseMacsList(this.macAlgorithms));
    if (!names.isEmpty()) this.client.setMacFactoriesNames(names);
    names = known(BuiltinCompressions.parseCompressionsList(this.compressionAlgorithms));
    if (!names.isEmpty()) this.client.setCompressionFactoriesNames(names);
    names = known(BuiltinSignatures.parseSignatureList(this.hostKeyAlgorithms));
    if (!names.isEmpty()) this.client.setSignatureFactoriesNames(names);
  }

  private static List<String> known(NamedFactoriesListParseResult<?, ?> result)
  {
    List<String> names = new ArrayList<String>();
    for (NamedResource f : result.getParsedFactories()) {
      names.add(f.getName());
    }
    return names;
  }

  /**
   * A key is accepted when SSHAcceptServerHostKey is "*" or names its fingerprint, or when the
   * events answer true.
   */
  private boolean checkHostKey(PublicKey key)
  {
    // Fingerprints carry their prefix, as in "SHA256:..." and "MD5:...". A SHA256 value must be
    // given with its prefix, while an MD5 value may be given with or without it. Case is ignored.
    String sha = KeyUtils.getFingerPrint(key);
    String md5 = KeyUtils.getFingerPrint(BuiltinDigests.md5, key);
    boolean accept = this.acceptHostKey.equals("*") || this.acceptHostKey.equalsIgnoreCase(sha)
      || this.acceptHostKey.equalsIgnoreCase(md5) || ("MD5:" + this.acceptHostKey).equalsIgnoreCase(md5);
    ByteArrayBuffer blob = new ByteArrayBuffer();
    blob.putRawPublicKey(key);
    // The configured decision is only the default. The events may turn it either way.
    boolean[] answer = new boolean[] { accept };
    fireHostKey(blob.getCompactData(), sha, md5, KeyUtils.getKeyType(key), KeyUtils.getKeySize(key), answer);
    return answer[0];
  }

  /** Asks the events whether the server's host key is accepted; answer[0] holds the default. */
  protected abstract void fireHostKey(byte[] blob, String sha256, String md5, String algorithm, int bits, boolean[] answer);

  /** Reports transfer progress: direction 0 upload, 1 download. */
  protected abstract void fireTransfer(int direction, String local, String remote, long bytes, int percent, byte[] chunk);

  protected SftpClient sftp() throws InvalidArgumentException
  {
    connect();
    // One SFTP client per connection, reused until disconnect.
    if (this.sftp == null) {
      try {
        this.sftp = SftpClientFactory.instance().createSftpClient(this.session);
      } catch (IOException e) {
        throw remoteError("Cannot start SFTP", e);
      }
    }
    return this.sftp;
  }

  protected static InvalidArgumentException remoteError(String what, IOException e)
  {
    // String.valueOf turns a missing message into "null" instead of failing.
    String msg = e instanceof SftpException ? ((SftpException) e).getMessage() : String.valueOf(e.getMessage());
    return new InvalidArgumentException(302, what + ": " + msg);
  }

  /**
   * Sends a local file from startByte on, written at the same offset of the remote file, or at its
   * end when append is set; a fresh upload (startByte 0, no append) truncates the remote file.
   * Returns the number of bytes sent.
   */
  protected long upload(String local, String remote, long startByte, boolean append, int bufferSize)
    throws InvalidArgumentException
  {
    long[] length = new long[1];
    InputStream in = TransferState.openForUpload(local, length, startByte);
    TransferState state = new TransferState(remote, null);
    state.setStartByte(startByte);
    state.setTotalBytes(length[0]);
    state.setInput(local, in, true);
    SftpClient c = sftp();
    List<SftpClient.OpenMode> modes = new ArrayList<SftpClient.OpenMode>();
    modes.add(SftpClient.OpenMode.Write);
    modes.add(SftpClient.OpenMode.Create);
    // Truncation happens only for a fresh upload. A resume or an append keeps the remote file's
    // existing bytes.
    if (startByte == 0L && !append) modes.add(SftpClient.OpenMode.Truncate);
    try (SftpClient.CloseableHandle h = c.open(remote, modes)) {
      // When appending, writing starts at the current remote size and startByte is ignored for the
      // remote offset.
      long offset = append ? c.stat(h).getSize() : startByte;
      // A bufferSize of 0 or less means 32768-byte chunks.
      byte[] buf = new byte[bufferSize > 0 ? bufferSize : 32768];
      int n;
      while ((n = state.getInput().read(buf)) > 0) {
        c.write(h, offset, buf, 0, n);
        offset += n;
        state.addSentBytes(n);
        state.setTransferredBytes(state.getSentBytes());
        // Progress counts the bytes skipped by startByte. For example, startByte 500 plus 250 sent
        // against a length of 1000 gives 75.
        fireTransfer(0, local, remote, state.getSentBytes(), percent(startByte + state.getSentBytes(), length[0]),
          java.util.Arrays.copyOf(buf, n));
      }
    } catch (IOException e) {
      throw remoteError("Cannot upload " + remote, e);
    } finally {
      state.close();
    }
    return state.getSentBytes();
  }

  /**
   * Receives a remote file from startByte on into local (appended when resuming). With an empty
   * local name the data reach only the transfer events. Returns the number of bytes received.
   */
  protected long download(String remote, String local, long startByte, boolean overwrite, int bufferSize)
    throws InvalidArgumentException
  {
    TransferState state = new TransferState(remote, null);
    state.setStartByte(startByte);
    SftpClient c = sftp();
    try (SftpClient.CloseableHandle h = c.open(remote, SftpClient.OpenMode.Read)) {
      state.openForDownload(local, overwrite);
      state.setTotalBytes(c.stat(h).getSize());
      long offset = startByte;
      byte[] buf = new byte[bufferSize > 0 ? bufferSize : 32768];
      int n;
      // SFTP read returns -1 at end of file, which ends the loop.
      while ((n = c.read(h, offset, buf, 0, buf.length)) > 0) {
        OutputStream out = state.getOutput();
        // With no local output, each chunk still reaches fireTransfer.
        if (out != null) out.write(buf, 0, n);
        offset += n;
        state.addReceivedBytes(n);
        state.setTransferredBytes(state.getReceivedBytes());
        // offset includes startByte, so a resumed download's percentage counts bytes received
        // earlier.
        fireTransfer(1, local, remote, state.getReceivedBytes(), percent(offset, state.getTotalBytes()),
          java.util.Arrays.copyOf(buf, n));
      }
    } catch (IOException e) {
      throw remoteError("Cannot download " + remote, e);
    } finally {
      state.close();
    }
    return state.getReceivedBytes();
  }

  private static int percent(long done, long total)
  {
    // A total of 0 counts as finished. Integer division rounds down: 3 of 8 gives 37. The result
    // is capped at 100.
    return total <= 0 ? 100 : (int) Math.min(100L, done * 100L / total);
  }

  /** Waiting time in milliseconds, the configured seconds or no limit for 0. */
  protected long timeoutMillis()
  {
    return this.timeout > 0 ? TimeUnit.SECONDS.toMillis(this.timeout) : Long.MAX_VALUE;
  }
}
