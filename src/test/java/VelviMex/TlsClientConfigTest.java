/*
 * Runs a TlsClientConfig handshake against a JDK TLS echo server on loopback and carries the
 * records over a plain socket. The Transport handler sends the client's outgoing records and
 * gathers what the engine reports: decrypted bytes, certificate status, fatal alerts and the
 * connected event. The talk helper hands the engine application data first, then feeds every
 * socket read into it until the 13-byte echo has come back or the stream ends. Whether the
 * handshake completes rests on what the handler writes into accept[0].
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TlsClientConfig over a plain socket to an echo server on loopback (the JDK's SSLServerSocket
 * with a key made by keytool). The server's certificate is self-signed, so the JDK's check fails
 * and the handler's answer decides.
 */
public class TlsClientConfigTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static SSLServerSocket server;

  @BeforeClass
  public static void startPeer() throws Exception
  {
    File ks = new File(tmp.getRoot(), "server.p12");
    // keytool makes an EC key with a CN=localhost certificate in a PKCS12 store; its output is
    // discarded and only its exit code is checked.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keyalg", "EC", "-alias", "echo", "-dname", "CN=localhost", "-validity", "2",
      "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, p.waitFor());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(KeyStore.getInstance(ks, "secret".toCharArray()), "secret".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    // Port 0 on the loopback address, with a backlog of 5.
    server = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      // Each connection echoes one read of up to 256 bytes and is then closed. Errors such as an
      // aborted handshake are swallowed, so the loop keeps serving until the socket is closed.
      while (!server.isClosed())
      {
        try (Socket s = server.accept())
        {
          byte[] buf = new byte[256];
          int n = s.getInputStream().read(buf);
          s.getOutputStream().write(buf, 0, n);
          s.getOutputStream().flush();
        }
        catch (Exception e) {}
      }
    });
    // A daemon thread does not keep the JVM alive once the tests end.
    t.setDaemon(true);
    t.start();
  }

  @AfterClass
  public static void stopPeer() throws Exception
  {
    server.close();
  }

  /** Carries the records over the socket and keeps what the events said. */
  private static class Transport implements TlsEventHandler
  {
    final boolean acceptAny;
    final OutputStream out;
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    String status;
    String alert;
    boolean connected;

    Transport(OutputStream out, boolean acceptAny)
    {
      this.out = out;
      this.acceptAny = acceptAny;
    }

    public void send(byte[] data, int start, int length)
    {
      // Checked write failures are rethrown unchecked because the callback declares none.
      try { out.write(data, start, length); out.flush(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Only level 2 alerts are kept.
     */
    public void alert(int level, String description) { if (level == 2) alert = description; }

    public void verifyServerCertificate(byte[] data, String issuer, String subject, String status, boolean[] accept)
    {
      this.status = status;
      assertEquals("CN=localhost", subject);
      // Leaving accept[0] untouched refuses the certificate.
      if (acceptAny) accept[0] = true;
    }

    public void connected() { connected = true; }

    public void receive(byte[] data, int start, int length) { received.write(data, start, length); }

    public void disconnected() {}

    public void verifyClientCertificate(byte[] d, String i, String s, String st, boolean[] a) {}

    public void message(String message) {}
  }

  private static Transport talk(boolean acceptAny) throws Exception
  {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()))
    {
      // Ten seconds without data makes read throw rather than hang.
      s.setSoTimeout(10000);
      Transport t = new Transport(s.getOutputStream(), acceptAny);
      TlsClientConfig tls = new TlsClientConfig(t);
      // 13 is the length of "ping over TLS", the count the loop waits for.
      tls.writeAppData("ping over TLS".getBytes(), 0, 13);
      InputStream in = s.getInputStream();
      byte[] buf = new byte[4096];
      int n;
      while (t.received.size() < 13 && (n = in.read(buf)) > 0) {
        // Every chunk read from the socket goes to the engine, which answers through send and
        // delivers plaintext through receive.
        tls.writeData(buf, 0, n, 10);
      }
      return t;
    }
  }

  @Test
  public void echoesOverAnAcceptedCertificate() throws Exception
  {
    Transport t = talk(true);
    assertTrue(t.connected);
    assertFalse("self-signed: the JDK's check fails", t.status.equals("OK"));
    assertEquals("ping over TLS", t.received.toString());
  }

  @Test
  public void refusedCertificateEndsTheHandshake() throws Exception
  {
    try
    {
      talk(false);
      fail("handshake went on");
    }
    catch (HttpException e)
    {
      // The handshake failure arrives as an HttpException carrying the TlsFatalException and its
      // code.
      assertEquals(46, ((TlsFatalException)e.getCause()).getCode());
    }
  }
}
