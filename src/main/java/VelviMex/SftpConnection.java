/*
 * Runs SFTP work from text: execCommand either reads or sets a property, or parses a command line
 * and runs it on the SFTP channel that the SSH base class supplies through sftp(). The remoteDir
 * and localDir fields are the shared state: remote() and local() resolve every relative name in a
 * command against them, and cd moves remoteDir only after checking the target on the server.
 * Results come back as strings. When the events object is an SftpListener, it also receives
 * directory entries, transfer chunks, host-key checks and command errors.
 */
package VelviMex;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Vector;

import org.apache.sshd.sftp.client.SftpClient;

/**
 * SFTP client. execCommand takes a property ("Name" reads it, "Name=Value" sets it) or one of
 * the commands ls [dir], cd dir, pwd, get remote [local], put local [remote], rename from to,
 * rm file, mkdir dir, rmdir dir. Relative remote names are taken under RemoteDir and local ones
 * under LocalDir. ls fires onFileInfo for each entry that FileFilter (a glob) lets through and
 * returns the names, one a line; get and put fire onChunk as data move and return the byte count.
 */
class SftpConnection extends SshClientBase
{
  /**
   * Text naming any of these goes to handleProperty instead of the command parser; the last six
   * are answered in this class and the others by the base class.
   */
  private static final String[] PROPERTIES = { "SSHHost", "Host", "RemoteHost", "SSHPort", "Port", "RemotePort",
    "SSHUser", "User", "SSHPassword", "Password", "SSHCertFile", "PrivateKey", "SSHCertPassword", "Passphrase",
    "SSHAcceptServerHostKey", "Timeout", "Connected", "RemoteDir", "LocalDir", "FileFilter", "OpenMode",
    "BufferSize", "Overwrite" };

  private boolean verbose = false;
  /**
   * Prefix for relative remote names and the answer to pwd; while empty, remote names go to the
   * server as typed.
   */
  private String remoteDir = "";
  /**
   * Parent for relative local names; while empty, local names are used as typed, relative to the
   * process's working directory.
   */
  private String localDir = "";
  private int transferMode = 0;
  private int bufferSize = 0;
  private int mode = 0;
  private String proxy = "";
  private String proxyUser = "";
  private String openMode = "write";
  private String charset = "";
  private int maxRetries = 0;
  private String fileFilter = "";
  private boolean overwrite = true;

  public SftpConnection(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setVerbose(boolean verbose) throws InvalidArgumentException
  {
    this.verbose = verbose;
  }

  public void setRemoteDir(String dir) throws InvalidArgumentException
  {
    this.remoteDir = dir;
  }

  public void setLocalDir(String dir) throws InvalidArgumentException
  {
    this.localDir = dir;
  }

  public void setTransferMode(int transferMode) throws InvalidArgumentException
  {
    this.transferMode = transferMode;
  }

  /** Bytes moved per SFTP read or write; 0 takes 32768. */
  public void setBufferSize(int size) throws InvalidArgumentException
  {
    this.bufferSize = size;
  }

  public void setMode(int mode) throws InvalidArgumentException
  {
    this.mode = mode;
  }

  public void setHostName(String host) throws InvalidArgumentException
  {
    this.host = host;
  }

  public void setProxy(String proxy) throws InvalidArgumentException
  {
    this.proxy = proxy;
  }

  public void setProxyUser(String proxyUser) throws InvalidArgumentException
  {
    this.proxyUser = proxyUser;
  }

  /** 0 keeps the SSH port 22. */
  public void setPort(int port) throws InvalidArgumentException
  {
    this.port = port == 0 ? 22 : port;
  }

  public void setKeyPath(String path) throws InvalidArgumentException
  {
    this.privateKey = path;
  }

  /** "write" replaces remote files on put, "append" adds to them. */
  public void setOpenMode(String openMode) throws InvalidArgumentException
  {
    this.openMode = openMode;
  }

  public void setCharset(String charset) throws InvalidArgumentException
  {
    this.charset = charset;
  }

  public void setMaxRetries(int maxRetries) throws InvalidArgumentException
  {
    this.maxRetries = maxRetries;
  }

  public void setTimeout(int timeout) throws InvalidArgumentException
  {
    this.timeout = timeout;
  }

  public void setFileFilter(String filter) throws InvalidArgumentException
  {
    this.fileFilter = filter;
  }

  /** The client key for public-key sign-in (PEM text, or a key file with its password). */
  public void send(KeyStoreOptions certificate) throws InvalidArgumentException
  {
    this.certificate = certificate;
  }

  public String execCommand(String text) throws InvalidArgumentException
  {
    ConfigProperty p = new ConfigProperty(text);
    for (String name : PROPERTIES) {
      if (p.hasName(name)) {
        return handleProperty(p);
      }
    }
    // Errors from run reach the listener as onError and are then rethrown, so callers still see
    // the exception; errors from the property path are not reported this way.
    try {
      return run(split(text));
    } catch (InvalidArgumentException e) {
      if (this.events instanceof SftpListener) {
        ((SftpListener) this.events).onError(e.getCode(), e.getMessage());
      }
      throw e;
    }
  }

  @Override
  protected String handleProperty(ConfigProperty p) throws InvalidArgumentException
  {
    // Each branch returns the current value for "Name" and sets it for "Name=Value", after which
    // the method answers an empty string.
    if (p.hasName("RemoteDir")) {
      if (p.isGetter()) return this.remoteDir;
      setRemoteDir(p.getValue());
    } else if (p.hasName("LocalDir")) {
      if (p.isGetter()) return this.localDir;
      setLocalDir(p.getValue());
    } else if (p.hasName("FileFilter")) {
      if (p.isGetter()) return this.fileFilter;
      setFileFilter(p.getValue());
    } else if (p.hasName("OpenMode")) {
      if (p.isGetter()) return this.openMode;
      setOpenMode(p.getValue());
    } else if (p.hasName("BufferSize")) {
      if (p.isGetter()) return String.valueOf(this.bufferSize);
      setBufferSize(p.getIntValue());
    } else if (p.hasName("Overwrite")) {
      if (p.isGetter()) return String.valueOf(this.overwrite);
      this.overwrite = p.getBooleanValue();
    } else {
      return super.handleProperty(p);
    }
    return "";
  }

  /**
   * Dispatches on the first word, case-insensitively; a known command given too few arguments
   * falls through every branch and ends in the same error 101 as an unknown word or an empty line.
   * An IOException from the SFTP channel becomes the error from remoteError, tagged with the
   * command name.
   */
  private String run(String[] args) throws InvalidArgumentException
  {
    String cmd = args[0].toLowerCase();
    try {
      if (cmd.equals("ls")) {
        // ls with no argument lists RemoteDir, or the server's current directory when RemoteDir is
        // also empty, since list turns an empty name into ".".
        return list(remote(args.length > 1 ? args[1] : ""));
      } else if (cmd.equals("pwd")) {
        return this.remoteDir;
      } else if (cmd.equals("cd") && args.length > 1) {
        String dir = remote(args[1]);
        // stat fails with an IOException for a missing path, which is reported as a remote error;
        // a path that exists but is not a directory gets error 302. In both cases remoteDir stays
        // unchanged.
        if (!sftp().stat(dir).isDirectory()) {
          throw new InvalidArgumentException(302, "Not a directory: " + dir + ".");
        }
        this.remoteDir = dir;
        return "";
      } else if (cmd.equals("get") && args.length > 1) {
        // Without a local name, the last part of the remote path is used, e.g. "get logs/a.txt"
        // with LocalDir "/tmp" saves to "/tmp/a.txt".
        String local = local(args.length > 2 ? args[2] : new File(args[1]).getName());
        return String.valueOf(download(remote(args[1]), local, 0L, this.overwrite, this.bufferSize));
      } else if (cmd.equals("put") && args.length > 1) {
        String remote = remote(args.length > 2 ? args[2] : new File(args[1]).getName());
        // OpenMode "append", in any case, makes the upload add to the remote file; any other value
        // replaces it.
        return String.valueOf(upload(local(args[1]), remote, 0L, this.openMode.equalsIgnoreCase("append"), this.bufferSize));
      } else if (cmd.equals("rename") && args.length > 2) {
        sftp().rename(remote(args[1]), remote(args[2]));
        return "";
      } else if (cmd.equals("rm") && args.length > 1) {
        sftp().remove(remote(args[1]));
        return "";
      } else if (cmd.equals("mkdir") && args.length > 1) {
        sftp().mkdir(remote(args[1]));
        return "";
      } else if (cmd.equals("rmdir") && args.length > 1) {
        sftp().rmdir(remote(args[1]));
        return "";
      }
    } catch (IOException e) {
      throw remoteError(cmd + " failed", e);
    }
    throw new InvalidArgumentException(101, "Unknown command or property: " + args[0] + ".");
  }

  /**
   * Reads the directory in one call and builds the reply as names each followed by a newline, so
   * an empty or fully filtered directory answers an empty string.
   */
  private String list(String dir) throws IOException, InvalidArgumentException
  {
    // The glob is compiled once per listing and matched against the bare entry name, e.g. "*.txt"
    // keeps "a.txt".
    PathMatcher filter = this.fileFilter.length() == 0 ? null
      : FileSystems.getDefault().getPathMatcher("glob:" + this.fileFilter);
    StringBuilder names = new StringBuilder();
    for (SftpClient.DirEntry e : sftp().readDir(dir.length() == 0 ? "." : dir)) {
      String name = e.getFilename();
      if (name.equals(".") || name.equals("..") || (filter != null && !filter.matches(Paths.get(name)))) {
        continue;
      }
      SftpClient.Attributes a = e.getAttributes();
      String type = a.isDirectory() ? "dir" : a.isSymbolicLink() ? "link" : "file";
      // A missing long name, modification time or owner is passed as the short name or an empty
      // string, so the listener never gets null for them.
      if (this.events instanceof SftpListener) {
        ((SftpListener) this.events).onFileInfo(e.getLongFilename() == null ? name : e.getLongFilename(), type, name, a.getSize(),
          a.getModifyTime() == null ? "" : a.getModifyTime().toString(), a.getOwner() == null ? "" : a.getOwner());
      }
      names.append(name).append('\n');
    }
    return names.toString();
  }

  /**
   * Examples with RemoteDir "/home/u": "a.txt" gives "/home/u/a.txt", "" gives "/home/u", and
   * "/etc/x" stays as it is; with RemoteDir "/" the slash is not doubled, giving "/a.txt".
   */
  private String remote(String name)
  {
    if (name.startsWith("/") || this.remoteDir.length() == 0) {
      return name;
    }
    if (name.length() == 0) {
      return this.remoteDir;
    }
    return this.remoteDir.endsWith("/") ? this.remoteDir + name : this.remoteDir + "/" + name;
  }

  private String local(String name)
  {
    if (this.localDir.length() == 0 || new File(name).isAbsolute()) {
      return name;
    }
    return new File(this.localDir, name).getPath();
  }

  /** Splits a command line at blanks; double quotes keep blanks inside a name. */
  private static String[] split(String line)
  {
    // Example: put "my file.txt" backup gives three parts, put, my file.txt and backup; a quote in
    // mid-word joins the text, so a"b c"d gives ab cd.
    Vector<String> parts = new Vector<String>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        // Setting any on a quote makes "" yield an empty part, e.g. rm "" gives rm and an empty
        // name.
        any = true;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (any) parts.add(cur.toString());
        cur.setLength(0);
        any = false;
      } else {
        cur.append(c);
        any = true;
      }
    }
    if (any) parts.add(cur.toString());
    // A blank line still yields one empty part, so run can read args[0] without a length check.
    if (parts.isEmpty()) parts.add("");
    return parts.toArray(new String[0]);
  }

  /**
   * The key size is not passed on; the answer array goes to onBlock as it is, so the flag the
   * listener sets decides whether the host key is accepted.
   */
  @Override
  protected void fireHostKey(byte[] blob, String sha256, String md5, String algorithm, int bits, boolean[] answer)
  {
    if (this.events instanceof SftpListener) {
      ((SftpListener) this.events).onBlock(blob, sha256, md5, algorithm, answer);
    }
  }

  /**
   * Only the direction, count, percent and chunk reach onChunk; the local and remote names are
   * dropped.
   */
  @Override
  protected void fireTransfer(int direction, String local, String remote, long bytes, int percent, byte[] chunk)
  {
    if (this.events instanceof SftpListener) {
      ((SftpListener) this.events).onChunk(direction, bytes, percent, chunk);
    }
  }
}
