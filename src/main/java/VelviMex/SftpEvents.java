/*
 * Connects the SSH library's SFTP server to the event layer: the library calls the listener hooks
 * before each operation, and the accessor methods when it reads attributes or resolves a client
 * path. Each hook looks up the SftpServerSession for the SSH session and fires one event on that
 * connection's server with a one-slot status array set to 0. check then turns a non-zero answer
 * into an SftpException, which stops the operation. Sessions with no SftpServerSession pass
 * through with no event, and the accessor methods defer to the library's defaults once their event
 * has fired.
 */
package VelviMex;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.common.SftpException;
import org.apache.sshd.sftp.server.DirectoryHandle;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

/**
 * Turns the SFTP operations that the SSH library serves into the fire* events of the
 * SftpServerConfig that owns the connection. A listener that puts a non-zero SFTP status code in
 * the last argument refuses the operation; the client gets that code, with the connection's
 * SFTPErrorMessage as text when one is set.
 */
class SftpEvents implements SftpEventListener, SftpFileSystemAccessor
{
  private final SshServer server;

  SftpEvents(SshServer server)
  {
    this.server = server;
  }

  /**
   * Null when the session maps to no SftpServerSession; callers then skip the event and let the
   * operation go ahead.
   */
  private SftpServerSession connection(Session session)
  {
    Object c = this.server.connectionOf(session);
    return c instanceof SftpServerSession ? (SftpServerSession) c : null;
  }

  /**
   * Reads only err[0]; e.g. a listener that sets it to 3 makes the client see status 3 with the
   * connection's SFTPErrorMessage, or the fallback text when that message is empty.
   */
  private static void check(SftpServerSession c, int[] err) throws SftpException
  {
    if (err[0] != 0) {
      String msg = c.getErrorMessage();
      throw new SftpException(err[0], msg.length() > 0 ? msg : "Refused by the server.");
    }
  }

  @Override
  public void opening(ServerSession session, String remoteHandle, Handle h) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    String path = h.getFile().toString();
    if (h instanceof DirectoryHandle) {
      Vector<String> names = new Vector<String>();
      // A directory is read in full when it is opened, so the event carries all its names at once;
      // try-with-resources closes the stream even if reading fails.
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(h.getFile())) {
        for (Path p : ds) names.add(p.getFileName().toString());
      }
      c.server.fireDirList(c.getConnAlias(), c.getConnectionCookie(), path, 0, names.toArray(new String[0]), err);
    } else {
      // Read before the open proceeds, so a file that is about to be created has no attributes yet
      // and gets what attributes(Path) returns on failure.
      FileAttributes fa = attributes(h.getFile());
      int flags = 0;
      Set<StandardOpenOption> opts = ((FileHandle) h).getOpenOptions();
      // SSH_FXF_READ 1, WRITE 2, APPEND 4, CREAT 8, TRUNC 16, EXCL 32 (SFTP version 3)
      if (opts.contains(StandardOpenOption.READ)) flags |= 1;
      if (opts.contains(StandardOpenOption.WRITE)) flags |= 2;
      if (opts.contains(StandardOpenOption.APPEND)) flags |= 4;
      if (opts.contains(StandardOpenOption.CREATE)) flags |= 8;
      if (opts.contains(StandardOpenOption.TRUNCATE_EXISTING)) flags |= 16;
      if (opts.contains(StandardOpenOption.CREATE_NEW)) flags |= 32;
      // Example: a client opening for write with create and truncate gives the options WRITE,
      // CREATE and TRUNCATE_EXISTING, so flags is 2 | 8 | 16 = 26.
      c.server.fireOpenFile(c.getConnAlias(), c.getConnectionCookie(), path, flags, fa, err);
    }
    check(c, err);
  }

  /**
   * Fires before the bytes are read, with the handle id, offset and requested length; the data
   * buffer itself is not passed.
   */
  @Override
  public void reading(ServerSession session, String remoteHandle, FileHandle h, long offset, byte[] data, int off, int len)
    throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    c.server.fireReadFile(c.getConnAlias(), c.getConnectionCookie(), remoteHandle, offset, len, err);
    check(c, err);
  }

  @Override
  public void writing(ServerSession session, String remoteHandle, FileHandle h, long offset, byte[] data, int off, int len)
    throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    // Only the handle id and offset go out, with the flag fixed at false; the written bytes and
    // their length are not passed.
    c.server.fireWriteFile(c.getConnAlias(), c.getConnectionCookie(), remoteHandle, offset, false, err);
    check(c, err);
  }

  /** Direction: 0 read, 1 written; flag: the handle is a directory. */
  @Override
  public void closing(ServerSession session, String remoteHandle, Handle h) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    boolean dir = h instanceof DirectoryHandle;
    // The cast to FileHandle runs only for non-directory handles, because && stops at dir; a file
    // opened without the WRITE option reports 0.
    int direction = !dir && ((FileHandle) h).getOpenOptions().contains(StandardOpenOption.WRITE) ? 1 : 0;
    c.server.fireCloseFile(c.getConnAlias(), c.getConnectionCookie(), h.getFile().toString(), remoteHandle, direction, dir, err);
    check(c, err);
  }

  @Override
  public void removing(ServerSession session, Path path, boolean isDirectory) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    // The library says whether the path is a directory, which picks one of the two events; both
    // pass false as their flag.
    if (isDirectory) {
      c.server.fireRemoveDirectory(c.getConnAlias(), c.getConnectionCookie(), path.toString(), false, err);
    } else {
      c.server.fireRemoveFile(c.getConnAlias(), c.getConnectionCookie(), path.toString(), false, err);
    }
    check(c, err);
  }

  @Override
  public void moving(ServerSession session, Path src, Path dst, Collection<java.nio.file.CopyOption> opts) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    // The copy options the client asked for are not passed on.
    c.server.fireRename(c.getConnAlias(), c.getConnectionCookie(), src.toString(), dst.toString(), err);
    check(c, err);
  }

  @Override
  public void creating(ServerSession session, Path path, Map<String, ?> attrs) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    // The attributes come from the client's request map, not from disk, since the directory does
    // not exist yet.
    c.server.fireCreateDirectory(c.getConnAlias(), c.getConnectionCookie(), path.toString(), attributes(attrs), false, err);
    check(c, err);
  }

  @Override
  public void modifyingAttributes(ServerSession session, Path path, Map<String, ?> attrs) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    int[] err = new int[] { 0 };
    c.server.fireSetAttributes(c.getConnAlias(), c.getConnectionCookie(), path.toString(), attributes(attrs), true, err);
    check(c, err);
  }

  @Override
  public void destroying(ServerSession session) throws IOException
  {
    SftpServerSession c = connection(session);
    if (c == null) return;
    // Reports the end of the SFTP subsystem as a session event named "sftp", with an empty channel
    // id sent as 0; no status array is involved, so this step cannot be refused.
    String id = c.getChannelId();
    this.server.onSessionEvent(c.getConnAlias(), id.length() == 0 ? 0 : Integer.parseInt(id), "sftp");
  }

  @Override
  public Map<String, ?> readFileAttributes(SftpSubsystemProxy subsystem, Path file, String view, LinkOption... options)
    throws IOException
  {
    SftpServerSession c = connection(subsystem.getServerSession());
    if (c != null) {
      // The event carries the attributes as they are on disk, and a refusal throws before the
      // library reads them; otherwise the default accessor answers the client, so changes the
      // listener makes to the passed attributes are not returned.
      int[] err = new int[] { 0 };
      c.server.fireGetAttributes(c.getConnAlias(), c.getConnectionCookie(), file.toString(), 0, 0, attributes(file),
        new String[] { "" }, false, err);
      check(c, err);
    }
    return SftpFileSystemAccessor.super.readFileAttributes(subsystem, file, view, options);
  }

  /** Direction false: a path the client names, resolved under the root. */
  @Override
  public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath)
    throws IOException, InvalidPathException
  {
    SftpServerSession c = connection(subsystem.getServerSession());
    if (c != null) {
      int[] err = new int[] { 0 };
      // Fires with the path exactly as the client sent it, before it is mapped under the root, so
      // a refusal stops the request before the path is resolved.
      c.server.fireResolvePath(c.getConnAlias(), c.getConnectionCookie(), remotePath, false, err);
      check(c, err);
    }
    return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, remotePath);
  }

  /** The attributes of a file on disk; an unreadable file has all fields zero. */
  private static FileAttributes attributes(Path file)
  {
    FileAttributes fa = new FileAttributes();
    try {
      PosixFileAttributes a = Files.readAttributes(file, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      // Status codes: 1 regular file, 2 directory, 3 symbolic link, 5 anything else;
      // NOFOLLOW_LINKS makes a link report itself rather than its target.
      fa.setStatus(a.isRegularFile() ? 1 : a.isDirectory() ? 2 : a.isSymbolicLink() ? 3 : 5);
      fa.setSize(a.size());
      // Times are whole seconds since the epoch, truncated, e.g. 1500 ms gives 1.
      fa.setModTime(a.lastModifiedTime().toMillis() / 1000L);
      fa.setAccessDate(a.lastAccessTime().toMillis() / 1000L);
      fa.setMode(mode(a.permissions()));
      fa.setGroup(a.group().getName());
    } catch (IOException | UnsupportedOperationException e) {
      // not there yet, or no POSIX attributes
    }
    return fa;
  }

  /** The attributes a client sends with mkdir or setstat. */
  @SuppressWarnings("unchecked")
  private static FileAttributes attributes(Map<String, ?> attrs)
  {
    // Each key is used only when it is present with the expected type, so a map holding only
    // permissions sets only the mode and leaves the other fields as a new FileAttributes has them.
    FileAttributes fa = new FileAttributes();
    Object v;
    if ((v = attrs.get("size")) instanceof Number) fa.setSize(((Number) v).longValue());
    if ((v = attrs.get("permissions")) instanceof Set) fa.setMode(mode((Set<PosixFilePermission>) v));
    if ((v = attrs.get("lastModifiedTime")) instanceof FileTime) fa.setModTime(((FileTime) v).toMillis() / 1000L);
    if ((v = attrs.get("lastAccessTime")) instanceof FileTime) fa.setAccessDate(((FileTime) v).toMillis() / 1000L);
    if ((v = attrs.get("uid")) instanceof Number) fa.setUserId(((Number) v).intValue());
    if ((v = attrs.get("gid")) instanceof Number) fa.setGroupId(((Number) v).intValue());
    if ((v = attrs.get("group")) instanceof GroupPrincipal) fa.setGroup(((GroupPrincipal) v).getName());
    return fa;
  }

  /** POSIX permission bits, e.g. 0644. */
  private static int mode(Set<PosixFilePermission> perms)
  {
    int m = 0;
    for (PosixFilePermission p : perms) {
      // PosixFilePermission declares OWNER_READ first and OTHERS_EXECUTE last, so ordinal 0 maps
      // to 0400 and ordinal 8 to 01; e.g. OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ give
      // 0400|0200|040|04 = 0644.
      m |= 0400 >> p.ordinal();
    }
    return m;
  }
}
