/*
 * Drives the SSH command session, the SCP-style file wrapper and the SFTP session against an
 * in-process server listening on loopback. Each client is set up by passing "Name=value" strings
 * through the same execCommand or getProperty call that later runs commands and transfers. Errors
 * surface as a WrappedRuntimeException around an InvalidArgumentException whose code names the
 * failure. Listener events are caught with dynamic proxies, and transfers use two temporary
 * folders: one served to the clients and one used as their local disk.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SSH client wrappers against an SSH server on loopback (Apache MINA sshd, in process):
 * user "tester", password "secret", commands run by the system shell, SFTP serving a folder.
 */
public class SshClientTest
{
  /**
   * Created before the server starts and deleted after the class, so the served and local folders
   * outlive every test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One server serves the whole class; it is started once and stopped after the last test.
   */
  private static org.apache.sshd.server.SshServer peer;
  private static File served;
  private static File local;

  @BeforeClass
  public static void startPeer() throws Exception
  {
    served = tmp.newFolder("served");
    local = tmp.newFolder("local");
    peer = org.apache.sshd.server.SshServer.setUpDefaultServer();
    peer.setHost("127.0.0.1");
    // Port 0 lets the system choose a free port, which tests read back with getPort.
    peer.setPort(0);
    peer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    peer.setPasswordAuthenticator((user, pwd, s) -> user.equals("tester") && pwd.equals("secret"));
    peer.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
    peer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // SFTP paths resolve inside the served folder, so "/" on the client is that folder.
    peer.setFileSystemFactory(new VirtualFileSystemFactory(served.toPath()));
    peer.start();
  }

  @AfterClass
  public static void stopPeer() throws Exception
  {
    peer.stop(true);
  }

  /** Listener of the given type that records "method arg" for every call; answers host keys with yes. */
  @SuppressWarnings("unchecked")
  static <T> T recorder(Class<T> type, Vector<String> calls)
  {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
      // A byte-array first argument is recorded as UTF-8 text and any other through
      // String.valueOf; a call without arguments records an empty string after the name.
      String first = args == null || args.length == 0 ? "" : args[0] instanceof byte[]
        ? new String((byte[]) args[0], "UTF-8") : String.valueOf(args[0]);
      calls.add(m.getName() + " " + first);
      return null;
    });
  }

  private static byte[] randomBytes(int n)
  {
    byte[] b = new byte[n];
    // Seeding with the size makes each size yield the same bytes on every run.
    new Random(n).nextBytes(b);
    return b;
  }

  @Test
  public void runsCommandAndSeparatesOutputErrorAndExitStatus() throws Exception
  {
    File script = new File(served, "job.sh");
    // The script writes one line to each stream and exits with 3, so the three results can be told
    // apart.
    Files.write(script.toPath(), "echo out\necho err 1>&2\nexit 3\n".getBytes("UTF-8"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // The proxy copies onData bytes to out and onExtData bytes to err, and ignores every other
    // event.
    SshListener listener = (SshListener) Proxy.newProxyInstance(SshListener.class.getClassLoader(),
      new Class<?>[] { SshListener.class }, (p, m, args) -> {
        if (m.getName().equals("onData")) out.write((byte[]) args[0]);
        if (m.getName().equals("onExtData")) err.write((byte[]) args[0]);
        return null;
      });
    SshSession ssh = new SshSession(listener);
    ssh.execCommand("SSHHost=127.0.0.1");
    ssh.execCommand("SSHPort=" + peer.getPort());
    ssh.execCommand("SSHUser=tester");
    ssh.execCommand("SSHPassword=secret");
    ssh.execCommand("SSHAcceptServerHostKey=*");
    // The server runs commands through the system shell on this machine, so the script is called
    // by its absolute local path.
    String stdout = ssh.execCommand("sh " + script.getAbsolutePath());
    assertEquals("out\n", stdout);
    assertEquals("out\n", out.toString("UTF-8"));
    assertEquals("err\n", err.toString("UTF-8"));
    // ExitStatus reads back the last command's exit code, here the 3 from the script.
    assertEquals("3", ssh.execCommand("ExitStatus"));
  }

  @Test
  public void copiesFileUpAndDownByteForByte() throws Exception
  {
    byte[] data = randomBytes(200000);
    File up = new File(local, "up.bin");
    Files.write(up.toPath(), data);
    Vector<String> events = new Vector<String>();
    SshClientWrapper scp = new SshClientWrapper(recorder(SshClientHandler.class, events));
    for (String p : new String[] { "Host=127.0.0.1", "Port=" + peer.getPort(), "User=tester", "Password=secret",
      "SSHAcceptServerHostKey=*", "LocalFile=" + up, "RemotePath=/", "RemoteFile=copy.bin" }) {
      scp.getProperty(p);
    }
    // Upload returns the number of bytes sent.
    assertEquals("200000", scp.getProperty("Upload"));
    assertArrayEquals(data, Files.readAllBytes(new File(served, "copy.bin").toPath()));
    // Permissions are summed by ordinal: OWNER_READ (0) gives 0400 and OWNER_WRITE (1) gives 0200,
    // so a file with just those two reads as 600.
    assertEquals("600", Integer.toOctalString(Files.getPosixFilePermissions(new File(served, "copy.bin").toPath())
      .stream().mapToInt(x -> 0400 >> x.ordinal()).sum()));
    // The recorder saw sendData called with a first argument that prints as 0.
    assertTrue(events.contains("sendData 0"));

    File down = new File(local, "down.bin");
    scp.getProperty("LocalFile=" + down);
    assertEquals("200000", scp.getProperty("Download"));
    assertArrayEquals(data, Files.readAllBytes(down.toPath()));

    // A second download may not replace the file unless Overwrite is set; resuming from
    // StartByte appends the rest.
    try {
      scp.getProperty("Download");
      fail();
    } catch (WrappedRuntimeException e) {
      assertEquals(1108, ((InvalidArgumentException) e.getCause()).getCode());
    }
    // Keeping the first 1000 bytes and starting at byte 1000 means 200000 - 1000 = 199000 bytes
    // arrive, and the file is whole again.
    Files.write(down.toPath(), java.util.Arrays.copyOf(data, 1000));
    scp.getProperty("StartByte=1000");
    assertEquals("199000", scp.getProperty("Download"));
    assertArrayEquals(data, Files.readAllBytes(down.toPath()));
  }

  @Test
  public void refusedDownloadLeavesNoLocalFileForTheRetry() throws Exception
  {
    Files.write(new File(served, "report.csv").toPath(), "id,title\n".getBytes("UTF-8"));
    File down = new File(local, "report.csv");
    // No listener is passed, so the host key is accepted through SSHAcceptServerHostKey alone.
    SshClientWrapper scp = new SshClientWrapper(null);
    for (String p : new String[] { "Host=127.0.0.1", "Port=" + peer.getPort(), "User=tester", "Password=wrong",
      "SSHAcceptServerHostKey=*", "LocalFile=" + down, "RemotePath=/", "RemoteFile=report.csv" }) {
      scp.getProperty(p);
    }
    try {
      scp.getProperty("Download");
      fail();
    } catch (WrappedRuntimeException e) {
      // 1002 is the code a refused password gives, as in the SFTP case below.
      assertEquals(1002, ((InvalidArgumentException) e.getCause()).getCode());
    }
    // The refused sign-in leaves no local file, so the retry is not stopped by the rule against
    // replacing an existing file.
    assertFalse(down.exists());
    scp.getProperty("Password=secret");
    // Nine bytes: "id,title\n".
    assertEquals("9", scp.getProperty("Download"));
  }

  @Test
  public void sftpClientListsUploadsDownloadsRenamesAndRemoves() throws Exception
  {
    byte[] data = randomBytes(70000);
    File src = new File(local, "a.txt");
    Files.write(src.toPath(), data);
    Vector<String> events = new Vector<String>();
    SftpSession sftp = new SftpSession(recorder(SftpEventSink.class, events));
    for (String p : new String[] { "RemoteHost=127.0.0.1", "RemotePort=" + peer.getPort(), "User=tester",
      "Password=secret", "SSHAcceptServerHostKey=*", "LocalDir=" + local, "RemoteDir=/" }) {
      sftp.execCommand(p);
    }
    // Directory commands are relative, so box is made and entered under RemoteDir "/".
    sftp.execCommand("mkdir box");
    sftp.execCommand("cd box");
    // put returns the bytes sent, and ls lists names one per line.
    assertEquals("70000", sftp.execCommand("put a.txt"));
    assertEquals("a.txt\n", sftp.execCommand("ls"));
    // The events list is printed on failure to show what did arrive.
    assertTrue(events.toString(), events.stream().anyMatch(x -> x.startsWith("onFileInfo ") && x.contains("a.txt")));
    sftp.execCommand("rename a.txt b.txt");
    assertEquals("70000", sftp.execCommand("get b.txt b.txt"));
    assertArrayEquals(data, Files.readAllBytes(new File(local, "b.txt").toPath()));
    sftp.execCommand("FileFilter=*.bin");
    // The filter hides b.txt, so ls returns an empty listing.
    assertEquals("", sftp.execCommand("ls"));
    sftp.execCommand("rm b.txt");
    assertFalse(new File(served, "box/b.txt").exists());
    try {
      sftp.execCommand("get b.txt");
      fail();
    } catch (WrappedRuntimeException e) {
      // 302 is what a get of a missing remote file gives.
      assertEquals(302, ((InvalidArgumentException) e.getCause()).getCode());
    }
  }

  @Test
  public void wrongPasswordAndUnknownHostKeyFail() throws Exception
  {
    SftpSession sftp = new SftpSession();
    sftp.execCommand("RemoteHost=127.0.0.1");
    sftp.execCommand("RemotePort=" + peer.getPort());
    sftp.execCommand("User=tester");
    sftp.execCommand("Password=wrong");
    sftp.execCommand("SSHAcceptServerHostKey=*");
    try {
      sftp.execCommand("ls");
      fail();
    } catch (WrappedRuntimeException e) {
      assertEquals(1002, ((InvalidArgumentException) e.getCause()).getCode());
    }
    // No listener and no accepted key: the host key is refused before the password is tried.
    sftp.execCommand("Password=secret");
    // A fingerprint other than the server's fails the host key check with 1001, even with the
    // right password.
    sftp.execCommand("SSHAcceptServerHostKey=SHA256:notthisone");
    try {
      sftp.execCommand("ls");
      fail();
    } catch (WrappedRuntimeException e) {
      assertEquals(1001, ((InvalidArgumentException) e.getCause()).getCode());
    }
  }

  @Test
  public void unreadableKeyFileFailsTheConnectAndTheRetrySignsIn() throws Exception
  {
    SshSession ssh = new SshSession(null);
    for (String p : new String[] { "SSHHost=127.0.0.1", "SSHPort=" + peer.getPort(), "SSHUser=tester",
      "SSHPassword=secret", "SSHAcceptServerHostKey=*", "Timeout=10", "SSHCertFile=" + new File(local, "missing_key") }) {
      ssh.execCommand(p);
    }
    try {
      ssh.execCommand("echo hi");
      fail();
    } catch (WrappedRuntimeException e) {
      // The missing key file fails the connect with 1003.
      assertEquals(1003, ((InvalidArgumentException) e.getCause()).getCode());
    }
    // Clearing SSHCertFile leaves password sign-in, and the same session object connects on the
    // next command.
    ssh.execCommand("SSHCertFile=");
    assertEquals("hi\n", ssh.execCommand("echo hi"));
  }
}
