package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request component: the payload (if any) is POSTed to the URL, otherwise the URL is
 * fetched with GET, and the whole response is kept. The work is the JDK's HttpURLConnection.
 * <p>
 * States given to {@link #changeState(int)}: 0 cancels the transfer, 2 runs it, 4 clears the
 * last response. A status of 300 or more fails with error 151 after the body is read, so a
 * caller can still look at it. Events, in order: onStatus (connected: code, reason), onElement
 * (status line: version, code, reason), onNameValue (each response header), onInt / onLong /
 * onEnd (start, data, end of a transfer; direction 0 sent, 1 received), onValue (disconnected);
 * onText reports an error.
 */
abstract class RequestBase extends ComponentBase
{
  protected Object lock = new Object();
  /** The error of the running operation, thrown by {@link #finishOperation()}. */
  protected EngineException lastError = null;
  /** The payload a new operation starts from. */
  protected byte[] outputBuffer = EmptyBytes.EMPTY;
  /** The data transferred in each direction (0 sent, 1 received). */
  protected Transfer[] fieldTypes = { new Transfer(), new Transfer() };

  private String url = "";
  private byte[] payload = EmptyBytes.EMPTY;
  private byte[] response = EmptyBytes.EMPTY;
  private String mimeType = "";
  private String contentType = "";
  private HttpURLConnection connection = null;

  public RequestBase(Object connection, Object model)
  {
    super(connection, model);
    // Timeout is in seconds. The others default to off, and UserAgent is empty so no header is
    // sent.
    setting("Timeout", 60);
    setting("IdleTimeout", 0);
    setting("Buffering", false);
    setting("FollowRedirects", 0);
    setting("SSLProvider", 0);
    setting("UserAgent", "");
    setting("UseManagedSecurityAPI", false);
  }

  /** The bytes of one direction of the last transfer. */
  static class Transfer
  {
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    /** The first count bytes transferred. */
    public byte[] convert(long count)
    {
      byte[] all = data.toByteArray();
      // A count at or beyond the length gives every byte.
      return count >= all.length ? all : java.util.Arrays.copyOf(all, (int)count);
    }
  }

  public void setUrl(String url)
  {
    this.url = url == null ? "" : url;
  }

  /** Seconds to wait for the server; 0 waits without limit. */
  public void setTimeout(long seconds)
  {
    setting("Timeout", seconds);
  }

  public void setIdleTimeout(int seconds)
  {
    setting("IdleTimeout", seconds);
  }

  public void setBuffering(boolean buffering)
  {
    setting("Buffering", buffering);
  }

  /** 0 never follows a redirect; any other value follows redirects within the same scheme. */
  public void setFollowRedirects(int mode)
  {
    setting("FollowRedirects", mode);
  }

  /** 0 the platform's TLS, 1 the component's own; both are the JDK's here. */
  public void setSslProvider(int provider)
  {
    setting("SSLProvider", provider);
  }

  /** Closing drops the connection. */
  public void setClosed(boolean closed)
  {
    if (closed) {
      // false does nothing; a connection is dropped only on true.
      cancel();
    }
  }

  public byte[] getPayloadBytes()
  {
    return payload;
  }

  public void setPayload(byte[] payload)
  {
    this.payload = payload == null ? EmptyBytes.EMPTY : payload;
  }

  public byte[] getResponseBytes()
  {
    return response;
  }

  /** The Content-Type of the last response. */
  public String getMimeType()
  {
    return mimeType;
  }

  /** The Content-Type sent with a payload. */
  public String getContentTypeHeader()
  {
    return contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType == null ? "" : contentType;
  }

  @Override
  protected String handleProperty(ConfigProperty property) throws InvalidArgumentException
  {
    return getSetting(property);
  }

  /** Answers a property; subclasses answer theirs and pass the rest here. */
  protected String getSetting(ConfigProperty property) throws EngineException
  {
    return super.handleProperty(property);
  }

  public void start() throws EngineException
  {
    changeState(2);
  }

  public void stop() throws EngineException
  {
    changeState(0);
  }

  /**
   * 4 clears the response and transfer data only; the URL, payload and content type stay.
   */
  public void changeState(int state) throws EngineException
  {
    switch (state)
    {
      case 0:
        cancel();
        break;
      case 2:
        transfer();
        break;
      case 4:
        response = EmptyBytes.EMPTY;
        mimeType = "";
        fieldTypes = new Transfer[] { new Transfer(), new Transfer() };
        break;
      default:
        throw new EngineException(101, "Unknown request state: " + state + ".");
    }
  }

  /** Drops the connection of a running transfer. */
  public void cancel()
  {
    // Read into a local first, because transfer sets connection to null in its finally block.
    HttpURLConnection c = connection;
    if (c != null) {
      c.disconnect();
    }
  }

  public void beginOperation()
  {
    lastError = null;
  }

  /** Ends an operation: the error it recorded, if any, is thrown. */
  public void finishOperation() throws EngineException
  {
    EngineException e = lastError;
    // Cleared before throwing, so the next operation does not see the same error again.
    lastError = null;
    if (e != null) {
      throw e;
    }
  }

  /** After a timeout (error 201): the connection and the partial response are dropped. */
  public void recover()
  {
    cancel();
    // The transfer data is kept; only the response bytes are emptied.
    response = EmptyBytes.EMPTY;
  }

  /** Records the error of the running operation and reports it. */
  public void handleError(EngineException e)
  {
    lastError = e;
    onText(e.getErrorCode(), e.getMessage());
  }

  /** Extra request headers, one "Name: value\r\n" line each. */
  protected void appendHeaders(StringBuffer buf)
  {
  }

  private void transfer() throws EngineException
  {
    if (url.length() == 0) {
      throw new EngineException(101, "No URL specified.");
    }
    // A new transfer starts with nothing from the previous one, even if it fails early.
    response = EmptyBytes.EMPTY;
    mimeType = "";
    fieldTypes = new Transfer[] { new Transfer(), new Transfer() };
    HttpURLConnection c = null;
    try
    {
      c = (HttpURLConnection)new URL(url).openConnection();
      // Kept so cancel from another thread can disconnect it while the connection blocks.
      connection = c;
      // Seconds become milliseconds. E.g. 60 gives 60000; 0 makes HttpURLConnection wait without
      // limit.
      int timeout = Integer.parseInt(config("Timeout")) * 1000;
      c.setConnectTimeout(timeout);
      c.setReadTimeout(timeout);
      // Any value but "0" follows redirects. HttpURLConnection does not follow them to another
      // scheme.
      c.setInstanceFollowRedirects(!"0".equals(config("FollowRedirects")));
      if (config("UserAgent").length() > 0) {
        c.setRequestProperty("User-Agent", config("UserAgent"));
      }
      StringBuffer extra = new StringBuffer();
      appendHeaders(extra);
      // A line with no colon, or one starting with a colon, is skipped. A later line with the same
      // name replaces the earlier value.
      for (String line : extra.toString().split("\r\n"))
      {
        int colon = line.indexOf(':');
        if (colon > 0) {
          c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
      // An empty payload leaves the method at GET.
      if (payload.length > 0)
      {
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (contentType.length() > 0) {
          c.setRequestProperty("Content-Type", contentType);
        }
        // Start, data and end are reported after the body is fully written.
        onInt(0);
        try (OutputStream out = c.getOutputStream()) {
          out.write(payload);
        }
        fieldTypes[0].data.write(payload);
        onLong(0, payload.length, payload);
        onEnd(0);
      }
      // This sends the request if it was not already sent, and waits for the status.
      int code = c.getResponseCode();
      String reason = c.getResponseMessage() == null ? "" : c.getResponseMessage();
      // Header 0 is the status line, e.g. "HTTP/1.1 200 OK", whose first word is the version.
      String line = c.getHeaderField(0) == null ? "HTTP/1.1" : c.getHeaderField(0);
      onStatus(code, reason);
      onElement(line.split(" ")[0], code, reason, "");
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
      {
        // The null key holds the status line, already reported above.
        if (h.getKey() != null) {
          for (String v : h.getValue()) {
            onNameValue(h.getKey(), v);
          }
        }
      }
      mimeType = c.getContentType() == null ? "" : c.getContentType();
      // For 400 and up, the body is in the error stream, which may be null when there is none.
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      onInt(1);
      if (in != null)
      {
        try (InputStream body = in)
        {
          byte[] buf = new byte[8192];
          int n;
          long total = 0;
          // read returns -1 at the end. The event gets the running total and a copy of just this
          // chunk.
          while ((n = body.read(buf)) > 0)
          {
            fieldTypes[1].data.write(buf, 0, n);
            total += n;
            onLong(1, total, java.util.Arrays.copyOf(buf, n));
          }
        }
      }
      onEnd(1);
      // Kept before the status check, so a failed request still exposes its body.
      response = fieldTypes[1].data.toByteArray();
      if (code >= 300) {
        throw new EngineException(151, "HTTP protocol error. " + code + " " + reason);
      }
    }
    catch (SocketTimeoutException e)
    {
      throw new EngineException(e, 201, "Timeout.");
    }
    catch (IOException e)
    {
      throw new EngineException(e, 118, "Connection failed: " + e.getMessage());
    }
    finally
    {
      // Runs on success and failure alike. Disconnected is reported only if a connection was
      // opened.
      connection = null;
      if (c != null)
      {
        c.disconnect();
        onValue(0, "Disconnected.");
      }
    }
  }

  // Events, for subclasses to pass on.

  public void onStatus(int statusCode, String description) {}

  public void onElement(String httpVersion, int statusCode, String description, String extra) {}

  public void onBooleanArray(String location, boolean[] accept) {}

  public void onText(int errorCode, String description) {}

  public void onNameValue(String name, String value) {}

  public void onNamespace(String name, String value, String expires, String domain, String path, boolean secure) {}

  public void onInt(int direction) {}

  public void onLong(int direction, long bytesTransferred, byte[] data) {}

  public void onEnd(int direction) {}

  public void onValue(int statusCode, String description) {}

  public void onPair(int level, String message, String type) {}
}
