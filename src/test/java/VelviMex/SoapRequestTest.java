/*
 * Checks SoapRequest against a SOAP 1.1 endpoint the class serves on loopback with the JDK
 * HttpServer. The handler keeps each request's SOAPAction header and body in static fields, which
 * the tests read after changeState(1) has sent the call. A body with an Add element in urn:calc
 * gets a sum and carry with status 200; any other gets a Client fault with status 500.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * SoapRequest against a SOAP 1.1 endpoint on loopback (the JDK's HttpServer): "Add" answers a
 * result, any other method a fault with status 500, as SOAP servers do.
 */
public class SoapRequestTest
{
  private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  private static HttpServer server;
  private static String url;
  private static String lastAction;
  private static String lastBody;

  @BeforeClass
  public static void startPeer() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/calc", x -> {
      lastAction = x.getRequestHeaders().getFirst("SOAPAction");
      lastBody = new String(x.getRequestBody().readAllBytes(), "UTF-8");
      // The match is on the exact text with prefix m, so urn:calc declared under another prefix
      // would get the fault.
      boolean add = lastBody.contains("<m:Add xmlns:m=\"urn:calc\"");
      String inner = add
        ? "<m:AddResponse xmlns:m=\"urn:calc\"><sum>5</sum><carry>0</carry></m:AddResponse>"
        : "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown method</faultstring></s:Fault>";
      byte[] body = ("<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + inner + "</s:Body></s:Envelope>").getBytes("UTF-8");
      x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      // Status 500 with a fault body lets the client tell a fault from a result.
      x.sendResponseHeaders(add ? 200 : 500, body.length);
      try (OutputStream out = x.getResponseBody()) { out.write(body); }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/calc";
  }

  @AfterClass
  public static void stopPeer()
  {
    server.stop(0);
  }

  /**
   * Only the endpoint, namespace and method differ between tests; both constructor arguments are
   * null.
   */
  private static SoapRequest request(String method)
  {
    SoapRequest r = new SoapRequest(null, null);
    r.setEndpointUrl(url);
    r.setMethodNamespace("urn:calc");
    r.setMethodName(method);
    return r;
  }

  @Test
  public void sendsTheEnvelopeAndReadsTheResult()
  {
    SoapRequest r = request("Add");
    r.changeState(1);
    // The SOAPAction header is the namespace, '#', and the method name.
    assertEquals("urn:calc#Add", lastAction);
    assertTrue(lastBody, lastBody.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\""));
    // the last result parameter is left selected
    assertEquals("<carry>0</carry>", r.getXSubTree());
    assertTrue(r.getPayload().contains("<sum>5</sum>"));
  }

  @Test
  public void faultIsError173WithTheFaultSelected()
  {
    SoapRequest r = request("Divide");
    try
    {
      r.changeState(1);
      fail("the fault was not raised");
    }
    catch (EngineException e)
    {
      // A SOAP fault is reported as error code 173.
      assertEquals(173, e.getErrorCode());
    }
    // After the fault, the selected subtree is the fault element, so its faultstring can be read.
    assertTrue(r.getXSubTree(), r.getXSubTree().contains("<faultstring>Unknown method</faultstring>"));
  }
}
