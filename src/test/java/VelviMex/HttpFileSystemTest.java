/*
 * Checks that HttpFileSystem.openRead streams a file from an HttpServer on a loopback port, and
 * throws an IOException whose message names the status for a missing file. The handler serves one
 * CSV body only when the path is /files/report.csv and the User-Agent header is Acme Agent. Any
 * other request, including the right path with another agent, gets 404.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * HttpFileSystem reading from the JDK's HttpServer on loopback: one file, and a 404 for any
 * other path. The server checks the user agent the file system sets.
 */
public class HttpFileSystemTest
{
  private static HttpServer server;
  private static String base;

  @BeforeClass
  public static void startPeer() throws Exception
  {
    // Port 0 lets the system choose a free port; base records the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      boolean found = x.getRequestURI().getPath().equals("/files/report.csv")
        && "Acme Agent".equals(x.getRequestHeaders().getFirst("User-Agent"));
      byte[] body = (found ? "id,total\n1,42\n" : "no such file").getBytes();
      x.sendResponseHeaders(found ? 200 : 404, body.length);
      try (OutputStream out = x.getResponseBody()) { out.write(body); }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopPeer()
  {
    server.stop(0);
  }

  @Test
  public void readsAFileAndFailsOnAMissingOne() throws Exception
  {
    HttpFileSystem fs = new HttpFileSystem();
    // A 200 only comes back if openRead sent the expected User-Agent, so this read also checks
    // that header.
    try (InputStream in = fs.openRead(base + "/files/report.csv", "", false))
    {
      assertEquals("id,total\n1,42\n", new String(in.readAllBytes()));
    }
    try
    {
      fs.openRead(base + "/files/missing.csv", "", false);
      fail("a missing file was read");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("404"));
    }
  }
}
