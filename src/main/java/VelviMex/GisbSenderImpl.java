/*
 * Builds a GISB multipart/form-data POST from settings stored with setting and read back with
 * config, plus two byte buffers for the document and the receipt. The setters only store values;
 * setActive(true) calls send, which writes each non-empty field as a part, then the document,
 * posts the body with the inner Post, and keeps the answer as the receipt. Post relays status,
 * header and transfer events to the GisbSenderEvents listener. A failed post is raised through
 * onError and rethrown as InvalidArgumentException, and Active is set back to false whether the
 * send succeeds or throws.
 */
package VelviMex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends a document to a trading partner the GISB EDM way: an HTTP POST of multipart/form-data
 * with the fields from, to, version, receipt_disposition_to, receipt_report_type,
 * receipt_security_selection and the document as input-data. The receipt the server answers is
 * kept as ReceiptContent and raised through onData. Setting Active to true sends.
 * <p>
 * The document goes as it is given: it is not PGP-encrypted, signed or compressed here
 * (Signed, Compressed and the certificate are kept as settings).
 */
class GisbSenderImpl extends ComponentBase
{
  /**
   * Both buffers start as EmptyBytes.EMPTY and their setters turn null into it, so send and
   * handleProperty never meet a null array.
   */
  private byte[] content = EmptyBytes.EMPTY;
  private byte[] receiptContent = EmptyBytes.EMPTY;
  private KeyStoreOptions keyStoreOptions = null;

  public GisbSenderImpl(Object events, Object owner)
  {
    super(events, owner);
  }

  /**
   * The events object given to the constructor counts only if it implements GisbSenderEvents;
   * otherwise this is null, which is why every raise checks it first.
   */
  private GisbSenderEvents listener()
  {
    return events instanceof GisbSenderEvents ? (GisbSenderEvents)events : null;
  }

  /** Setting true (outside initialization) sends the document. */
  public void setActive(boolean active) throws InvalidArgumentException
  {
    // Active is stored before sending, and a send happens only when not initializing.
    setting("Active", active);
    if (active && !initializing)
    {
      try
      {
        send();
      }
      finally
      {
        // Runs even when send throws, so Active never stays true after a send attempt.
        setting("Active", false);
      }
    }
  }

  public void setSenderId(String value) throws InvalidArgumentException
  {
    setting("SenderId", value);
  }

  public void setReceiverId(String value) throws InvalidArgumentException
  {
    setting("ReceiverId", value);
  }

  public void setCompressed(boolean value) throws InvalidArgumentException
  {
    setting("Compressed", value);
  }

  public void setVersion(String value) throws InvalidArgumentException
  {
    setting("Version", value);
  }

  public void setUrl(String value) throws InvalidArgumentException
  {
    setting("URL", value);
  }

  public void setContent(byte[] value) throws InvalidArgumentException
  {
    content = value == null ? EmptyBytes.EMPTY : value;
  }

  public void setReceiptSignatureOptions(String value) throws InvalidArgumentException
  {
    setting("ReceiptSignatureOptions", value);
  }

  public void setReceiptAddress(String value) throws InvalidArgumentException
  {
    setting("ReceiptAddress", value);
  }

  public void setReceiptType(String value) throws InvalidArgumentException
  {
    setting("ReceiptType", value);
  }

  public void setReceiptContent(byte[] value) throws InvalidArgumentException
  {
    receiptContent = value == null ? EmptyBytes.EMPTY : value;
  }

  public void setSigned(boolean value) throws InvalidArgumentException
  {
    setting("Signed", value);
  }

  public void setProxyType(int value) throws InvalidArgumentException
  {
    setting("ProxyType", value);
  }

  public void setLogDirectory(String value) throws InvalidArgumentException
  {
    setting("LogDirectory", value);
  }

  public void setTimeout(int value) throws InvalidArgumentException
  {
    setting("Timeout", value);
  }

  /** Extra request headers, "Name: value" lines split by CRLF. */
  public void setOtherHeaders(String value) throws InvalidArgumentException
  {
    setting("OtherHeaders", value);
  }

  public void setDescription(String value) throws InvalidArgumentException
  {
    setting("Description", value);
  }

  public void setKeyStoreOptions(KeyStoreOptions options) throws InvalidArgumentException
  {
    keyStoreOptions = options;
  }

  /** Content and ReceiptContent are read and set as UTF-8 text; Active=true sends. */
  @Override
  protected String handleProperty(ConfigProperty property) throws InvalidArgumentException
  {
    if (property.hasName("Content") || property.hasName("ReceiptContent"))
    {
      boolean receipt = property.hasName("ReceiptContent");
      if (property.isGetter()) {
        // A get returns the buffer decoded as UTF-8; bytes that are not valid UTF-8 come back as
        // replacement characters.
        return new String(receipt ? receiptContent : content, StandardCharsets.UTF_8);
      }
      byte[] value = property.getValue().getBytes(StandardCharsets.UTF_8);
      if (receipt) {
        setReceiptContent(value);
      } else {
        setContent(value);
      }
      // Returns before super.handleProperty, so Content and ReceiptContent never reach the base
      // handler.
      return "";
    }
    // Only a set of Active sends; a get of Active falls through to the base handler.
    if (property.hasName("Active") && !property.isGetter())
    {
      setActive(property.getBooleanValue());
      return "";
    }
    return super.handleProperty(property);
  }

  private void send() throws InvalidArgumentException
  {
    // Checked first, so a missing URL fails with code 101 before any body is built.
    if (config("URL").length() == 0) {
      throw new InvalidArgumentException(101, "No URL specified.");
    }
    // The boundary is "----GISB" plus System.nanoTime in hex; a nanoTime of 255 gives
    // "----GISBff".
    String boundary = "----GISB" + Long.toHexString(System.nanoTime());
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Each pair maps a form-field name to the setting it is read from; this order is the order of
    // the parts in the body.
    String[][] fields = { { "from", "SenderId" }, { "to", "ReceiverId" }, { "version", "Version" },
      { "receipt_disposition_to", "ReceiptAddress" }, { "receipt_report_type", "ReceiptType" },
      { "receipt_security_selection", "ReceiptSignatureOptions" } };
    for (String[] f : fields)
    {
      String value = config(f[1]);
      // Empty settings are left out: with Version set to "" the body has no version part.
      if (value.length() > 0) {
        part(body, boundary, "name=\"" + f[0] + "\"", value.getBytes(StandardCharsets.UTF_8));
      }
    }
    // The document is always sent, even when empty; its filename and Content-Type line ride inside
    // the disposition string, so part writes them before the blank line.
    part(body, boundary, "name=\"input-data\"; filename=\"input-data\"\r\nContent-Type: application/octet-stream", content);
    body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));

    Post post = new Post();
    post.setUrl(config("URL"));
    // The Timeout setting must hold a decimal int for parseInt.
    post.setTimeout(Integer.parseInt(config("Timeout")));
    post.setContentType("multipart/form-data; boundary=" + boundary);
    post.setPayload(body.toByteArray());
    try
    {
      // The same call HttpClient.get uses to run its request, here with the multipart payload set
      // above.
      post.changeState(2);
    }
    catch (EngineException e)
    {
      if (listener() != null) {
        listener().onError(e.getErrorCode(), e.getMessage());
      }
      // Callers only ever see InvalidArgumentException: one is rethrown as is, any other
      // EngineException is wrapped with its code and message.
      throw e instanceof InvalidArgumentException ? (InvalidArgumentException)e
        : new InvalidArgumentException(e, e.getErrorCode(), e.getMessage());
    }
    // The server's answer replaces whatever receipt was set before it is raised through onData.
    receiptContent = post.getResponseBytes();
    if (listener() != null) {
      listener().onData(post.getMimeType(), receiptContent);
    }
  }

  /**
   * Writes "--boundary", the Content-Disposition line, a blank line, the value and CRLF; for
   * from="A" that is "--B\r\nContent-Disposition: form-data; name=\"from\"\r\n\r\nA\r\n" with
   * boundary B.
   */
  private static void part(ByteArrayOutputStream body, String boundary, String disposition, byte[] value)
  {
    body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
      .getBytes(StandardCharsets.UTF_8));
    body.writeBytes(value);
    body.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
  }

  /** The POST, its events passed on to the sender's events. */
  private class Post extends RequestBase
  {
    Post()
    {
      super(null, null);
    }

    protected void appendHeaders(StringBuffer buf)
    {
      // OtherHeaders is appended as it stands, followed by CRLF; an empty setting adds nothing.
      String other = GisbSenderImpl.this.config("OtherHeaders");
      if (other.length() > 0) {
        buf.append(other).append("\r\n");
      }
    }

    public void onStatus(int statusCode, String description)
    {
      if (listener() != null) listener().onNotification(statusCode, description);
    }

    public void onNameValue(String name, String value)
    {
      if (listener() != null) listener().onTrace(name, value);
    }

    public void onLong(int direction, long bytesTransferred, byte[] data)
    {
      // The percent is passed as 0, as no total is known here.
      if (listener() != null) listener().onBlock(direction, bytesTransferred, 0, data);
    }
  }
}
