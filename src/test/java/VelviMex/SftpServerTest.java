/*
 * Starts the SFTP server on a loopback port the system picks and drives it with a real SFTP
 * client. start gives the server a proxy listener that records the name of every event and answers
 * two of them. On sign-in it checks the credentials, sets a cookie and points the connection at
 * the root folder. On a path notice for keep.txt it refuses with a message. The tests compare the
 * files on disk and the recorded names with what the client did.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SFTP server (SshSession2 over SftpServerConfig) on loopback, used by an SFTP client
 * (Apache MINA sshd's). The listener signs in user "tester" with password "secret", gives the
 * connection its root folder and refuses to remove "keep.txt".
 */
public class SftpServerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Names of the listener methods called, repeats included.
   */
  private final Vector<String> events = new Vector<String>();
  private SshSession2 server;

  private void start(File root)
  {
    server = new SshSession2((ServerEventListener) Proxy.newProxyInstance(ServerEventListener.class.getClassLoader(),
      new Class<?>[] { ServerEventListener.class }, (p, m, args) -> {
        events.add(m.getName());
        if (m.getName().equals("onCapabilities")) {
          // alias, user, password, public key, fingerprint, ok, disconnect, message, cookie, algorithm
          ((boolean[]) args[5])[0] = "tester".equals(args[1]) && "secret".equals(args[2]);
          ((String[]) args[8])[0] = "cookie-" + args[1];
          // The first event argument keys the per-connection setting, so each connection gets this
          // test's root folder.
          server.runCommand("RootDirectory[" + args[0] + "]=" + root);
        } else if (m.getName().equals("onPathNotice") && String.valueOf(args[2]).endsWith("keep.txt")) {
          ((int[]) args[4])[0] = 3; // SSH_FX_PERMISSION_DENIED
          server.runCommand("SFTPErrorMessage[" + args[0] + "]=kept");
        }
        return null;
      }));
    // Port 0 lets the system choose, and connect reads the chosen port back through the LocalPort
    // command. Host and port are set before listening starts.
    server.runCommand("LocalHost=127.0.0.1");
    server.runCommand("LocalPort=0");
    server.runCommand("Listening=true");
  }

  private ClientSession connect(org.apache.sshd.client.SshClient client, String password) throws Exception
  {
    client.start();
    // Connecting and authenticating each wait at most 10 seconds; a wrong password makes
    // auth().verify throw.
    ClientSession s = client.connect("tester", "127.0.0.1", Integer.parseInt(server.runCommand("LocalPort")))
      .verify(10000).getSession();
    s.addPasswordIdentity(password);
    s.auth().verify(10000);
    return s;
  }

  @Test
  public void servesFolderToSftpClientAndFiresEvents() throws Exception
  {
    File root = tmp.newFolder("root");
    Files.write(new File(root, "keep.txt").toPath(), "kept".getBytes("UTF-8"));
    start(root);
    byte[] data = new byte[100000];
    // A fixed seed gives the same 100000 bytes on every run.
    new Random(1).nextBytes(data);
    org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
    try (ClientSession s = connect(client, "secret"); SftpClient sftp = SftpClientFactory.instance().createSftpClient(s)) {
      try (OutputStream out = sftp.write("/up.bin")) {
        out.write(data);
      }
      // The upload to /up.bin must land as up.bin directly inside the root folder.
      assertArrayEquals(data, Files.readAllBytes(new File(root, "up.bin").toPath()));
      try (InputStream in = sftp.read("/up.bin")) {
        assertArrayEquals(data, in.readAllBytes());
      }
      TreeSet<String> names = new TreeSet<String>();
      for (SftpClient.DirEntry e : sftp.readDir("/")) names.add(e.getFilename());
      assertTrue(names.toString(), names.contains("up.bin") && names.contains("keep.txt"));
      // keep.txt holds the four bytes of "kept".
      assertEquals(4, sftp.stat("/keep.txt").getSize());
      sftp.mkdir("/d");
      sftp.rename("/up.bin", "/d/moved.bin");
      assertTrue(new File(root, "d/moved.bin").exists());
      SftpClient.Attributes a = new SftpClient.Attributes();
      // Octal 0640: read-write for the owner, read for the group.
      a.setPermissions(0640);
      sftp.setStat("/d/moved.bin", a);
      sftp.remove("/d/moved.bin");
      sftp.rmdir("/d");
      assertFalse(new File(root, "d").exists());
      try {
        sftp.remove("/keep.txt");
        fail();
      } catch (SftpException e) {
        // The status and message set in onPathNotice reach the client as they are, and the file
        // stays.
        assertEquals(3, e.getStatus());
        assertEquals("kept", e.getMessage());
      }
      assertTrue(new File(root, "keep.txt").exists());
    } finally {
      client.stop();
    }
    server.runCommand("Listening=false");
    // Each name must have fired at least once; the order and the count are not checked.
    String[] expected = { "onFlags", "onCapabilities", "onTextPair", "onStatusDetail", "onListing", "onAttributeList",
      "onTransferRequest", "onTransfer", "onPathPairRequest", "onOptions", "onPathRequest", "onDetailedAttributes",
      "onAttributes", "onPathPair", "onAttributesUpdate", "onPathNotice", "onPathEvent" };
    for (String name : expected) {
      assertTrue(name + " not in " + events, events.contains(name));
    }
  }

  @Test
  public void refusesWrongPasswordAndInvalidRoot() throws Exception
  {
    start(tmp.getRoot());
    org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
    try (ClientSession s = connect(client, "wrong")) {
      fail();
    } catch (Exception e) {
      // Either wording is accepted for the client's failed sign-in.
      assertTrue(e.getMessage(), e.getMessage().contains("authentication") || e.getMessage().contains("No more"));
    } finally {
      client.stop();
      // Runs whether or not connect threw, so the listener is stopped before the config part
      // starts.
      server.runCommand("Listening=false");
    }
    SftpServerConfig config = new SftpServerConfig(null, null);
    config.setRootDirectory(new File(tmp.getRoot(), "missing").getPath());
    try {
      // A root folder that does not exist makes setListening throw, and the config must stay not
      // listening.
      config.setListening(true);
      fail();
    } catch (InvalidArgumentException e) {
      assertEquals(2001, e.getCode());
      assertFalse(config.isListening());
    }
  }
}
