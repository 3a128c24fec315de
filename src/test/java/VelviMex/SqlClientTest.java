/*
 * Runs SqlClient against an Apache MINA sshd server started in process on loopback, which accepts
 * only user tester with password secret and runs each command through the system shell. client
 * sets host, port and credentials with query("Name=value") calls, and a recorder appends each
 * listener event as a string to the given Vector. Lines sent before query("Execute") become the
 * command's input.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SqlClient running commands on an SSH server on loopback (Apache MINA sshd, in process; commands
 * run by the system shell).
 */
public class SqlClientTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static org.apache.sshd.server.SshServer peer;

  @BeforeClass
  public static void startPeer() throws Exception
  {
    peer = org.apache.sshd.server.SshServer.setUpDefaultServer();
    peer.setHost("127.0.0.1");
    peer.setPort(0);
    peer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Any other user or password is refused.
    peer.setPasswordAuthenticator((user, pwd, s) -> user.equals("tester") && pwd.equals("secret"));
    peer.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
    peer.start();
  }

  @AfterClass
  public static void stopPeer() throws Exception
  {
    peer.stop(true);
  }

  private static SqlClient client(Vector<String> calls)
  {
    SqlClient c = new SqlClient(ComponentFacadesTest.recorder(SqlResultListener.class, calls));
    c.query("Host=127.0.0.1");
    c.query("Port=" + peer.getPort());
    c.query("User=tester");
    c.query("Password=secret");
    return c;
  }

  @Test
  public void queryRunsCommandWithInputInRemotePath() throws Exception
  {
    File dir = tmp.newFolder("work");
    Vector<String> calls = new Vector<String>();
    SqlClient c = client(calls);
    c.query("VerifyServer=false");
    c.query("RemotePath=" + dir.getPath());
    // cat echoes the input, pwd shows the working directory, and exit 3 gives a nonzero status.
    c.query("Command=cat; pwd; exit 3");
    c.sendLine("first");
    // The entry is written as its number and values joined by tabs, as the expected output shows.
    c.sendEntry(2, "a", "b", "c");
    // The output comes back despite exit 3; pwd shows that RemotePath was the command's directory.
    assertEquals("first\n2\ta\tb\tc\n" + dir.getCanonicalPath() + "\n", c.query("Execute"));
    assertTrue(calls.toString(), calls.contains("onText first") && calls.contains("onCode 3"));
    // The nonzero status is reported last, as an error carrying code 3.
    assertEquals("onError 3 The command ended with status 3.", calls.lastElement());
  }

  @Test
  public void hostKeyIsRefusedUnlessTheListenerAccepts()
  {
    Vector<String> calls = new Vector<String>();
    SqlClient c = client(calls);
    // Without VerifyServer=false the host key must be accepted by the listener, which the recorder
    // does not do.
    c.query("Command=true");
    try {
      c.query("Execute");
      fail();
    } catch (WrappedRuntimeException e) {
      // The refusal arrives as a WrappedRuntimeException whose cause carries code 1001.
      assertEquals(1001, ((EngineException) e.getCause()).getCode());
    }
    // The listener is asked about the host key first, through onResult.
    assertTrue(calls.toString(), calls.get(0).startsWith("onResult "));
  }
}
