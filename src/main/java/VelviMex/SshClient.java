/*
 * Maps text properties onto SFTP work. getProperty hands the text to the inherited config, and
 * handleProperty, overridden here, serves this class's names. Setter branches store a value
 * through the matching setX method and answer an empty string. Reading Upload, Download or
 * ListDirectory does the work first, then calls finish, which disconnects unless Persistent is
 * set. Host-key and transfer callbacks go to whichever of the two event interfaces the events
 * object implements.
 */
package VelviMex;

import java.io.IOException;

import org.apache.sshd.sftp.client.SftpClient;

/**
 * SSH file client: copies one file up or down over SFTP (SshClientWrapper) and lists a remote
 * folder (SshSessionAdapter). Everything is reached through properties, "Name" to read and
 * "Name=Value" to set; reading "Upload", "Download" or "ListDirectory" does the transfer or the
 * listing and answers the number of bytes or entries.
 */
class SshClient extends SshClientBase
{
  private boolean overwrite = false;
  /**
   * Kept as the octal text the caller gave; setMode parses it again with radix 8 at upload time.
   */
  private String filePermissions = "0600";
  private String localFile = "";
  private String remoteFile = "";
  private String remotePath = "";
  /**
   * StartByte and Offset share this field; a value above zero also stops setMode from changing the
   * mode of the remote file.
   */
  private long startByte = 0L;
  private boolean append = false;
  private int authMode = 2;
  private boolean persistent = false;
  /**
   * Only 2 is ever stored, because setProtocolVersion rejects every other value.
   */
  private int protocolVersion = 2;

  public SshClient(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setOverwrite(boolean overwrite) throws InvalidArgumentException
  {
    this.overwrite = overwrite;
  }

  /** Octal mode given to uploaded files, e.g. "0600". */
  public void setFilePermissions(String mode) throws InvalidArgumentException
  {
    try {
      // The parse only checks the text and its result is dropped: "0644" passes (420), while
      // "0800" throws because 8 is not an octal digit.
      Integer.parseInt(mode, 8);
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException(101, "Invalid FilePermissions: " + mode + ".");
    }
    this.filePermissions = mode;
  }

  public void setLocalFile(String file) throws InvalidArgumentException
  {
    this.localFile = file;
  }

  public void setStartByte(long startByte) throws InvalidArgumentException
  {
    this.startByte = startByte;
  }

  /** Same as StartByte. */
  public void setOffset(long offset) throws InvalidArgumentException
  {
    this.startByte = offset;
  }

  public void setAppend(boolean append) throws InvalidArgumentException
  {
    this.append = append;
  }

  public void setRemoteFile(String file) throws InvalidArgumentException
  {
    this.remoteFile = file;
  }

  public void setRemotePath(String path) throws InvalidArgumentException
  {
    this.remotePath = path;
  }

  public void setAuthMode(int mode) throws InvalidArgumentException
  {
    this.authMode = mode;
  }

  public void setHost(String host) throws InvalidArgumentException
  {
    this.host = host;
  }

  public void setPort(int port) throws InvalidArgumentException
  {
    this.port = port;
  }

  public void setUser(String user) throws InvalidArgumentException
  {
    this.user = user;
  }

  public void setPassword(String password) throws InvalidArgumentException
  {
    this.password = password;
  }

  public void setPrivateKey(String file) throws InvalidArgumentException
  {
    this.privateKey = file;
  }

  public void setTimeout(int timeout) throws InvalidArgumentException
  {
    this.timeout = timeout;
  }

  /** Connects (true) or disconnects (false). */
  public void setActive(boolean active) throws InvalidArgumentException
  {
    // While the base class is still initializing, an Active setting is ignored, so setting up
    // properties never connects or disconnects.
    if (this.initializing) {
      return;
    }
    if (active) connect(); else disconnect();
  }

  /** A persistent client stays connected after a transfer. */
  public void setPersistent(boolean persistent) throws InvalidArgumentException
  {
    this.persistent = persistent;
  }

  public void setProtocolVersion(int version) throws InvalidArgumentException
  {
    if (version != 2) {
      throw new InvalidArgumentException(101, "Unsupported SSH version: " + version + ".");
    }
    this.protocolVersion = version;
  }

  public String getProperty(String text) throws InvalidArgumentException
  {
    return config(text);
  }

  @Override
  protected String handleProperty(ConfigProperty p) throws InvalidArgumentException
  {
    if (p.hasName("Upload") && p.isGetter()) {
      // The upload and setMode use the same resolved remote name, and the mode is set before
      // finish may close the session.
      long n = upload(this.localFile, remoteName(), this.startByte, this.append, 0);
      setMode(remoteName());
      finish();
      return String.valueOf(n);
    } else if (p.hasName("Download") && p.isGetter()) {
      // The download passes Overwrite where the upload passes Append.
      long n = download(remoteName(), this.localFile, this.startByte, this.overwrite, 0);
      finish();
      return String.valueOf(n);
    } else if (p.hasName("ListDirectory") && p.isGetter()) {
      int n = list();
      finish();
      return String.valueOf(n);
    } else if (p.hasName("LocalFile")) {
      if (p.isGetter()) return this.localFile;
      setLocalFile(p.getValue());
    } else if (p.hasName("RemoteFile")) {
      if (p.isGetter()) return this.remoteFile;
      setRemoteFile(p.getValue());
    } else if (p.hasName("RemotePath")) {
      if (p.isGetter()) return this.remotePath;
      setRemotePath(p.getValue());
    } else if (p.hasName("Overwrite")) {
      if (p.isGetter()) return String.valueOf(this.overwrite);
      setOverwrite(p.getBooleanValue());
    } else if (p.hasName("Append")) {
      if (p.isGetter()) return String.valueOf(this.append);
      setAppend(p.getBooleanValue());
    } else if (p.hasName("StartByte") || p.hasName("Offset")) {
      if (p.isGetter()) return String.valueOf(this.startByte);
      // Only surrounding spaces are trimmed; text that is not a number throws
      // NumberFormatException rather than InvalidArgumentException.
      setStartByte(Long.parseLong(p.getValue().trim()));
    } else if (p.hasName("FilePermissions")) {
      if (p.isGetter()) return this.filePermissions;
      setFilePermissions(p.getValue());
    } else if (p.hasName("Persistent")) {
      if (p.isGetter()) return String.valueOf(this.persistent);
      setPersistent(p.getBooleanValue());
    } else if (p.hasName("Active")) {
      // The getter reports the live connection state from isConnected, not the last value that was
      // set.
      if (p.isGetter()) return String.valueOf(isConnected());
      setActive(p.getBooleanValue());
    } else if (p.hasName("AuthMode")) {
      if (p.isGetter()) return String.valueOf(this.authMode);
      setAuthMode(p.getIntValue());
    } else {
      // Names not handled here, such as Host or Port, fall through to the base class.
      return super.handleProperty(p);
    }
    // Every setter branch ends here and answers an empty string.
    return "";
  }

  /** RemoteFile, under RemotePath unless it is absolute. */
  private String remoteName()
  {
    // With RemotePath "/home/u" and RemoteFile "a.txt" the result is "/home/u/a.txt", and
    // "/home/u/" gives the same. RemoteFile "/tmp/a" stays "/tmp/a", and an empty RemotePath
    // leaves RemoteFile as given.
    if (this.remotePath.length() == 0 || this.remoteFile.startsWith("/")) {
      return this.remoteFile;
    }
    return this.remotePath.endsWith("/") ? this.remotePath + this.remoteFile : this.remotePath + "/" + this.remoteFile;
  }

  /** Gives a freshly uploaded file the FilePermissions mode. */
  private void setMode(String remote) throws InvalidArgumentException
  {
    // A resumed or appended upload writes into an existing file, so its current mode is kept.
    if (this.startByte > 0L || this.append) {
      return;
    }
    try {
      SftpClient c = sftp();
      SftpClient.Attributes attrs = new SftpClient.Attributes();
      // "0600" becomes 384 here, which is then sent as the file's permission attribute.
      attrs.setPermissions(Integer.parseInt(this.filePermissions, 8));
      c.setStat(remote, attrs);
    } catch (IOException e) {
      throw remoteError("Cannot set permissions of " + remote, e);
    }
  }

  /** Fires one onDirListing for each entry of RemotePath. */
  private int list() throws InvalidArgumentException
  {
    int n = 0;
    try {
      // An empty RemotePath lists ".", the SFTP session's working directory.
      for (SftpClient.DirEntry e : sftp().readDir(this.remotePath.length() == 0 ? "." : this.remotePath)) {
        SftpClient.Attributes a = e.getAttributes();
        if (this.events instanceof SshEvents) {
          ((SshEvents) this.events).onDirListing(e.getFilename(), e.getLongFilename(), a.isDirectory(), a.getSize(),
            a.getModifyTime() == null ? "" : a.getModifyTime().toString(), a.isSymbolicLink());
        }
        // Each entry is counted even when the events object is not an SshEvents, so the count does
        // not depend on who listens.
        n++;
      }
    } catch (IOException e) {
      throw remoteError("Cannot list " + this.remotePath, e);
    }
    return n;
  }

  private void finish()
  {
    // A persistent client stays connected so the next transfer reuses the session.
    if (!this.persistent) {
      disconnect();
    }
  }

  @Override
  protected void fireHostKey(byte[] blob, String sha256, String md5, String algorithm, int bits, boolean[] answer)
  {
    // SshClientEvents is checked first, so an object implementing both interfaces gets only
    // sendPacket. The bit count is passed as decimal text, and SshEvents receives no MD5
    // fingerprint.
    if (this.events instanceof SshClientEvents) {
      ((SshClientEvents) this.events).sendPacket(blob, sha256, md5, algorithm, String.valueOf(bits), "", answer);
    } else if (this.events instanceof SshEvents) {
      ((SshEvents) this.events).onServerAuthentication(blob, sha256, algorithm, "", "", "", answer);
    }
  }

  @Override
  protected void fireTransfer(int direction, String local, String remote, long bytes, int percent, byte[] chunk)
  {
    // As with the host key, SshClientEvents wins. SshEvents gets a new one-element boolean array,
    // and its value is never read back here.
    if (this.events instanceof SshClientEvents) {
      ((SshClientEvents) this.events).sendData(direction, local, remote, "", bytes, percent, chunk);
    } else if (this.events instanceof SshEvents) {
      ((SshEvents) this.events).onTransfer(direction, local, remote, bytes, percent, chunk, new boolean[1]);
    }
  }
}
