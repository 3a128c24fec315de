/*
 * Runs GisbSender against an HttpServer on a loopback port. The handler splits the multipart form
 * on its boundary and echoes each field as name=value in a plain-text receipt. It answers 200 on
 * /gisb/ok and 403 on any other path under /gisb. The sender is configured through getHeader with
 * key=value strings and posts when given Active=true. It reports to a listener built as a dynamic
 * proxy that records each call.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * GisbSender posting a document to a GISB endpoint on loopback (the JDK's HttpServer), which
 * answers a receipt naming the fields it got; a second path answers 403.
 */
public class GisbSenderTest
{
  private static HttpServer server;
  private static String base;

  @BeforeClass
  public static void startPeer() throws Exception
  {
    // Port 0 lets the system pick a free port; base is then built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/gisb", x -> {
      String type = x.getRequestHeaders().getFirst("Content-Type");
      String form = new String(x.getRequestBody().readAllBytes(), "UTF-8");
      // The boundary value follows the nine characters of "boundary=", and parts in the body are
      // delimited by it with two leading dashes.
      String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
      StringBuilder receipt = new StringBuilder("request-status=ok\n");
      for (String part : form.split(boundary))
      {
        int name = part.indexOf("name=\"");
        if (name >= 0) {
          // The field name runs from after name=" up to the next quote. The value starts after the
          // blank line that ends the part headers and stops two characters before the part's end,
          // dropping the CRLF before the next boundary.
          receipt.append(part, name + 6, part.indexOf('"', name + 6)).append('=')
            .append(part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2)).append('\n');
        }
      }
      byte[] body = receipt.toString().getBytes("UTF-8");
      x.getResponseHeaders().set("Content-Type", "text/plain");
      // The same receipt body is sent with either status, so a refused post still carries a body.
      x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gisb/ok") ? 200 : 403, body.length);
      try (OutputStream out = x.getResponseBody()) { out.write(body); }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/gisb/";
  }

  @AfterClass
  public static void stopPeer()
  {
    server.stop(0);
  }

  private static GisbSender sender(Vector<String> events, String path)
  {
    GisbSenderListener l = (GisbSenderListener)Proxy.newProxyInstance(GisbSenderListener.class.getClassLoader(),
      new Class<?>[] { GisbSenderListener.class }, (p, m, a) -> {
        // Only onData records its first argument, for example onData:text/plain for the receipt's
        // content type. Other calls record only the method name, and every call returns null.
        events.add(m.getName() + (m.getName().equals("onData") ? ":" + a[0] : ""));
        return null;
      });
    GisbSender s = new GisbSender(l);
    // A key=value string sets a property, while a bare name, as in the tests, returns that
    // property's value.
    s.getHeader("URL=" + base + path);
    s.getHeader("SenderId=123456789");
    s.getHeader("ReceiverId=987654321");
    s.getHeader("Content=ISA*00*~GS*PT*~SE*2*0001~");
    return s;
  }

  @Test
  public void postsTheDocumentAndReadsTheReceipt()
  {
    Vector<String> events = new Vector<String>();
    GisbSender s = sender(events, "ok");
    s.getHeader("Active=true");
    String receipt = s.getHeader("ReceiptContent");
    // The receipt starts with from, to and version fields, which the sender sends in addition to
    // the document content.
    assertTrue(receipt, receipt.startsWith("request-status=ok\nfrom=123456789\nto=987654321\nversion=1.6\n"));
    assertTrue(receipt, receipt.contains("receipt_report_type=gisb-acknowledgement-receipt\n"));
    assertTrue(receipt, receipt.endsWith("input-data=ISA*00*~GS*PT*~SE*2*0001~\n"));
    assertTrue(events.toString(), events.contains("onData:text/plain"));
  }

  @Test
  public void refusedPostIsAnError()
  {
    Vector<String> events = new Vector<String>();
    GisbSender s = sender(events, "closed");
    try
    {
      s.getHeader("Active=true");
      fail("a refused post passed");
    }
    catch (WrappedRuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("403"));
    }
    assertTrue(events.toString(), events.contains("onError"));
  }
}
