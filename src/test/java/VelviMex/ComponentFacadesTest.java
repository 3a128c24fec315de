/*
 * Each test gives one wrapper a string and checks both its result and the callbacks it made. The
 * callbacks are recorded as text lines, either by the Proxy-based recorder or by an anonymous
 * listener. The event lists are compared as whole strings, so both the order and the count of
 * callbacks are part of what is checked.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

/**
 * The component facades (EngineWrapper, ProgressReportingWrapper, ParserHandler,
 * DelegatingHandler, EventWriter, LogWriterProxy) doing their one job each.
 */
public class ComponentFacadesTest
{
  /** Listener of the given type that records "method arg0 arg1 ..." for every call. */
  @SuppressWarnings("unchecked")
  static <T> T recorder(Class<T> type, Vector<String> calls)
  {
    // Every proxied call returns null, so the recorded listener methods are used here only for the
    // calls they log.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
      StringBuilder sb = new StringBuilder(m.getName());
      // args is null for a method with no parameters, so an empty array stands in. byte[] is
      // decoded as UTF-8 and boolean[] is logged as empty.
      for (Object a : args == null ? new Object[0] : args) {
        sb.append(' ').append(a instanceof byte[] ? new String((byte[]) a, StandardCharsets.UTF_8)
          : a instanceof boolean[] ? "" : a);
      }
      calls.add(sb.toString());
      return null;
    });
  }

  @Test
  public void engineWrapperConvertsJdbcEscapes()
  {
    EngineWrapper w = new EngineWrapper();
    // Nested fn escapes are unwrapped, d becomes a DATE literal, and escape becomes an ESCAPE
    // clause. The brace inside the quoted 'x{y' is left as it is.
    assertEquals("SELECT UCASE(LCASE(Name)), DATE '2024-01-02' FROM t WHERE a LIKE 'x{y' ESCAPE '\\'",
      w.convert("SELECT {fn UCASE({fn LCASE(Name)})}, {d '2024-01-02'} FROM t WHERE a LIKE 'x{y' {escape '\\'}"));
    // A call escape with a "? =" return placeholder becomes a plain CALL without it.
    assertEquals("CALL p(?)", w.convert("{? = call p(?)}"));
    try {
      w.convert("SELECT {zz 1}");
      fail();
    } catch (WrappedRuntimeException e) {
      assertTrue(e.getCause().getMessage().contains("Unknown JDBC escape"));
    }
  }

  @Test
  public void progressWrapperReportsTheConvertedBytes()
  {
    Vector<String> calls = new Vector<String>();
    new ProgressReportingWrapper(recorder(ReportListener.class, calls)).convert("grüße");
    // "grüße" has five characters but seven UTF-8 bytes, because ü and ß take two bytes each. One
    // onValue call reports 7 bytes and 100 percent.
    assertEquals("[onValue 7 100]", calls.toString());
  }

  @Test
  public void parserHandlerDecodesDocumentWithEvents()
  {
    final Vector<String> calls = new Vector<String>();
    ParserHandler h = new ParserHandler(new ParserListener()
    {
      public void onText(int level, String text)
      {
        calls.add("text " + level + " " + text);
      }

      public void onRecord(long offset, int type, int level, boolean[] skip)
      {
        calls.add("record " + type + " " + level);
        // When b's record arrives, calls holds record r, record a, the text of a, and record b, so
        // the size is 4. Skipping b hides "skipped", c and "too".
        skip[0] = calls.size() == 4; // the third element, b
      }

      public void onEnd(String uri)
      {
        calls.add("end " + uri);
      }
    });
    String text = h.decode("<r xmlns='urn:a'><a>x &amp; y</a><b>skipped<c>too</c></b><d>&#65;</d></r>");
    // &amp; and &#65; are decoded, and the text of a and d is joined with no separator.
    assertEquals("x & yA", text);
    // The end event carries the root element's namespace.
    assertEquals("[record 1 1, record 1 2, text 2 x & y, record 1 2, record 1 2, text 2 A, end urn:a]",
      calls.toString());
  }

  @Test
  public void delegatingHandlerFormatsWithCrosswiseEvents()
  {
    Vector<String> calls = new Vector<String>();
    DelegatingHandler h = new DelegatingHandler(recorder(Callbacks.class, calls));
    String doc = "<!DOCTYPE r [<!ELEMENT r ANY><!ENTITY e 'v'>]><r k='1'><?pi go?>t&e;</r>";
    assertEquals("tv", h.format(doc));
    // Declarations and starts are reported crosswise: the ELEMENT declaration comes through
    // onEntityDecl and the ENTITY declaration through onElementDecl. Text, including the expanded
    // entity, comes through onUnparsedEntity.
    assertEquals("[onEntityDecl r ANY  , onElementDecl e v  , onAttributeStart  r 1 r, onElementStart  k 1 1,"
      + " onDirective pi go, onUnparsedEntity t r , onUnparsedEntity v r , endDocument]", calls.toString());
  }

  @Test
  public void eventWriterWritesRecords()
  {
    Vector<String> calls = new Vector<String>();
    EventWriter w = new EventWriter(recorder(EventHandler.class, calls));
    // Record type 1 opens an element with its namespace, 10 adds an attribute, 5 writes a comment,
    // and 2 closes the open element and finishes the document.
    w.writeRecord(1, "doc", "urn:x", "");
    w.writeRecord(10, "id", "7", "");
    w.writeText("a<b");
    w.writeRecord(5, "", "note", "");
    w.writeRecord(2, "", "", "");
    assertEquals("&lt;&amp;&quot;", w.encodeText("<&\""));
    assertTrue(calls.contains("onText 1 a<b"));
    // The document bytes come in the call just before onEnd.
    String bytes = calls.get(calls.size() - 2);
    assertTrue(bytes, bytes.startsWith("onBytes <?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<doc xmlns=\"urn:x\" id=\"7\">a&lt;b<!--note--></doc>"));
    assertEquals("onEnd ", calls.lastElement());
    try {
      // A second close with no element open fails with EngineException code 103.
      w.writeRecord(2, "", "", "");
      fail();
    } catch (WrappedRuntimeException e) {
      assertEquals(103, ((EngineException) e.getCause()).getCode());
    }
  }

  /**
   * writeLog is package-private, and LogWriterProxy still calls it on the host object.
   */
  public static class LogHost
  {
    final Vector<String> lines = new Vector<String>();

    void writeLog(int level, String message)
    {
      lines.add(level + ":" + message);
    }
  }

  @Test
  public void logWriterProxyCallsHostWriteLog() throws Exception
  {
    LogHost host = new LogHost();
    new LogWriterProxy(host).writeLog(3, "hello");
    assertEquals("[3:hello]", host.lines.toString());
    try {
      // An object with no writeLog method makes the constructor throw NoSuchMethodException.
      new LogWriterProxy(new Object());
      fail();
    } catch (NoSuchMethodException expected) {
    }
  }
}
