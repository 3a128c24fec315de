package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.net.Socket;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS client over a transport the caller runs: the records to transmit come out through
 * {@link TlsListener#onSend}, the bytes the transport received go in through
 * {@link #writeData}, application data goes in through {@link #writeAppData} and comes out
 * through {@link TlsListener#onReceive}. The protocol is the JDK's {@link SSLEngine}.
 * <p>
 * The handshake starts with the first write or {@link #flush()}. The server certificate is
 * checked against the JDK's trusted certificates (with the host name unless it is "*", and with
 * revocation when CheckRevocation is set); the events object sees the outcome in
 * onServerCertificate and decides. The JDK 17 engine takes named groups and signature schemes
 * only from the jdk.tls.* system properties, so those lists are kept as properties.
 */
class TlsEngine extends ComponentBase
{
  /** The flag other components call initializing: set while the wrapper applies defaults. */
  public boolean configuring = false;

  /**
   * Each entry pairs a name with its wire version in decimal (771 = 0x0303, 772 = 0x0304). Engine
   * protocols missing from this list are never offered.
   */
  private static final String[][] PROTOCOLS = {
    { "TLSv1", "769" }, { "TLSv1.1", "770" }, { "TLSv1.2", "771" }, { "TLSv1.3", "772" } };

  /**
   * The index is the alert's description code, so the size 121 fits code 120. Unlisted codes stay
   * null.
   */
  private static final String[] ALERTS = new String[121];
  static
  {
    String[] a = { "0 close_notify", "10 unexpected_message", "20 bad_record_mac", "22 record_overflow",
      "40 handshake_failure", "42 bad_certificate", "43 unsupported_certificate", "44 certificate_revoked",
      "45 certificate_expired", "46 certificate_unknown", "47 illegal_parameter", "48 unknown_ca",
      "49 access_denied", "50 decode_error", "51 decrypt_error", "70 protocol_version",
      "71 insufficient_security", "80 internal_error", "86 inappropriate_fallback", "90 user_canceled",
      "109 missing_extension", "110 unsupported_extension", "112 unrecognized_name",
      "113 bad_certificate_status_response", "116 certificate_required", "120 no_application_protocol" };
    for (int i = 0; i < a.length; i++)
    {
      int sp = a[i].indexOf(' ');
      // The digits before the space are the index; the name follows the space.
      ALERTS[Integer.parseInt(a[i].substring(0, sp))] = a[i].substring(sp + 1);
    }
  }

  private KeyStoreOptions keyStore = null;
  private SSLEngine ssl = null;
  private ByteBuffer netIn = ByteBuffer.allocate(0);
  private ByteBuffer appIn = null;
  private ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private boolean connected = false;
  private boolean disconnected = false;
  private boolean refused = false;

  public TlsEngine(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setStrictMode(boolean value) throws InvalidArgumentException
  {
    setting("StrictMode", value);
  }

  public void setSecureRenegotiation(boolean value) throws InvalidArgumentException
  {
    setting("SecureRenegotiation", value);
  }

  public void setCheckRevocation(boolean value) throws InvalidArgumentException
  {
    setting("CheckRevocation", value);
  }

  /** The server's name, sent as SNI and matched against its certificate; "*" is any server. */
  public void setHostName(String value) throws InvalidArgumentException
  {
    // null is stored as "", which start treats like "*": no SNI and no host check.
    setting("HostName", value == null ? "" : value);
  }

  /** The highest protocol version offered, as on the wire (0x0303 TLS 1.2, 0x0304 TLS 1.3). */
  public void setMaxVersion(int value) throws InvalidArgumentException
  {
    setting("MaxVersion", value);
  }

  public void setSignatureAlgorithms(String value) throws InvalidArgumentException
  {
    setting("SignatureAlgorithms", value);
  }

  public void setEllipticCurves(String value) throws InvalidArgumentException
  {
    setting("EllipticCurves", value);
  }

  public void setKeyShareGroups(String value) throws InvalidArgumentException
  {
    setting("KeyShareGroups", value);
  }

  public void setSignatureSchemes(String value) throws InvalidArgumentException
  {
    setting("SignatureSchemes", value);
  }

  public void setSupportedGroups(String value) throws InvalidArgumentException
  {
    setting("SupportedGroups", value);
  }

  /** The client certificate: a key store file with its password. */
  public void setKeyStore(KeyStoreOptions keyStore) throws InvalidArgumentException
  {
    this.keyStore = keyStore;
  }

  public String getProperty(String text) throws InvalidArgumentException
  {
    return config(text);
  }

  /**
   * Hands in bytes the transport received. The timeout (seconds) is the caller's; the engine
   * works only on what it is given and never waits.
   */
  public void writeData(byte[] buf, int off, int len, int timeout) throws InvalidArgumentException
  {
    start();
    // Bytes left over from earlier calls are kept in front of the new ones, so a record split
    // across calls is completed.
    ByteBuffer b = ByteBuffer.allocate(netIn.remaining() + len);
    // flip leaves the buffer positioned for unwrap to read.
    b.put(netIn).put(buf, off, len).flip();
    netIn = b;
    pump();
  }

  /** Application data to send; it is held until the handshake is done. */
  public void writeAppData(byte[] b, int off, int len) throws InvalidArgumentException
  {
    start();
    // Data waits in pending; pump wraps it only when no handshake step is due.
    pending.write(b, off, len);
    pump();
  }

  /** Sends what can be sent now: starts the handshake, or sends held application data. */
  public void flush() throws InvalidArgumentException
  {
    start();
    pump();
  }

  private TlsListener listener()
  {
    return events instanceof TlsListener ? (TlsListener)events : null;
  }

  private void start() throws InvalidArgumentException
  {
    // The engine is built once. Settings changed after the first write or flush have no effect.
    if (ssl != null) {
      return;
    }
    try
    {
      KeyManager[] kms = null;
      // A client key is loaded only when the store path is non-empty. The same password opens both
      // the store and its key.
      if (keyStore != null && keyStore.getStorePath().length() > 0)
      {
        char[] pwd = keyStore.getStorePassword().toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(keyStore.getStorePath()), pwd);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        kms = kmf.getKeyManagers();
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      // The setting is read as text, and only "true" turns revocation on.
      if ("true".equals(config("CheckRevocation")))
      {
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        // With revocation on, the anchors come from the JDK's cacerts file, loaded without a
        // password.
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
          cacerts.load(in, null);
        }
        PKIXBuilderParameters p = new PKIXBuilderParameters(cacerts, new X509CertSelector());
        p.setRevocationEnabled(true);
        tmf.init(new CertPathTrustManagerParameters(p));
      }
      else
      {
        // A null key store selects the JDK's default trust store.
        tmf.init((KeyStore)null);
      }
      SSLContext ctx = SSLContext.getInstance("TLS");
      // The Verifier wraps the JDK's manager so the listener sees every server check. A null
      // random source uses the default.
      ctx.init(kms, new TrustManager[] { new Verifier((X509ExtendedTrustManager)tmf.getTrustManagers()[0]) }, null);

      String host = config("HostName");
      // "" and "*" both mean any server: no SNI and no host name check.
      boolean named = host.length() > 0 && !host.equals("*");
      // The host and port are only hints to the engine; no connection is made here.
      ssl = named ? ctx.createSSLEngine(host, 443) : ctx.createSSLEngine();
      ssl.setUseClientMode(true);
      SSLParameters params = ssl.getSSLParameters();
      if (named)
      {
        params.setServerNames(java.util.Collections.singletonList(new SNIHostName(host)));
        // "HTTPS" makes the JDK match the certificate to the host; a mismatch reaches Verifier as
        // a failed check.
        params.setEndpointIdentificationAlgorithm("HTTPS");
      }
      // MaxVersion must be decimal text. With 771, TLSv1 through TLSv1.2 are kept, and a value
      // below 769 leaves no protocol.
      int max = Integer.parseInt(config("MaxVersion"));
      java.util.Vector<String> protocols = new java.util.Vector<String>();
      for (String p : params.getProtocols())
      {
        for (String[] known : PROTOCOLS)
        {
          if (known[0].equals(p) && Integer.parseInt(known[1]) <= max) {
            protocols.add(p);
          }
        }
      }
      params.setProtocols(protocols.toArray(new String[0]));
      ssl.setSSLParameters(params);
      appIn = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
      // Nothing is sent yet; the first pump wraps the first handshake record.
      ssl.beginHandshake();
    }
    catch (InvalidArgumentException e)
    {
      // Configuration errors pass through as they are. Any other failure leaves ssl null, so the
      // next call tries again.
      throw e;
    }
    catch (Exception e)
    {
      ssl = null;
      throw new InvalidArgumentException(e, 80, "Cannot start TLS: " + e.getMessage());
    }
  }

  /** Runs the engine until it needs more input from the transport. */
  private void pump() throws InvalidArgumentException
  {
    try
    {
      // The loop stops only when a wrap or unwrap can make no further progress.
      while (true)
      {
        SSLEngineResult.HandshakeStatus hs = ssl.getHandshakeStatus();
        if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK)
        {
          Runnable task;
          // Delegated tasks run on the caller's thread before the loop goes on.
          while ((task = ssl.getDelegatedTask()) != null) {
            task.run();
          }
        }
        else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP)
        {
          // An empty source makes the engine produce handshake records only.
          if (!wrap(ByteBuffer.allocate(0))) {
            return;
          }
        }
        else if (hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
          || hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN)
        {
          if (!unwrap()) {
            return;
          }
        }
        else
        {
          // Held data goes out only once no handshake step is due. All of it is taken from pending
          // at once.
          if (pending.size() > 0 && !ssl.isOutboundDone())
          {
            ByteBuffer out = ByteBuffer.wrap(pending.toByteArray());
            pending.reset();
            while (out.hasRemaining() && wrap(out)) {
            }
          }
          // Received bytes are then read until none are left or more are needed.
          if (!netIn.hasRemaining() || !unwrap()) {
            return;
          }
        }
      }
    }
    catch (SSLException e)
    {
      // fail always throws, so an SSLException never returns from here.
      fail(e);
    }
  }

  private boolean wrap(ByteBuffer src) throws SSLException
  {
    // A new buffer for each call, big enough for one record.
    ByteBuffer out = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
    SSLEngineResult r = ssl.wrap(src, out);
    out.flip();
    if (out.hasRemaining() && listener() != null) {
      // The listener gets exactly the bytes produced, from offset 0 of the buffer.
      listener().onSend(out.array(), 0, out.remaining());
    }
    finished(r);
    return r.getStatus() == SSLEngineResult.Status.OK;
  }

  /** Returns false when more input is needed (or the peer closed). */
  private boolean unwrap() throws SSLException
  {
    // Bytes that are not consumed stay in netIn for the next writeData.
    SSLEngineResult r = ssl.unwrap(netIn, appIn);
    // Decrypted data is handed on before the status is looked at, even when the peer has closed.
    if (appIn.position() > 0)
    {
      appIn.flip();
      byte[] data = new byte[appIn.remaining()];
      appIn.get(data);
      appIn.clear();
      if (listener() != null) {
        listener().onReceive(data, 0, data.length);
      }
    }
    finished(r);
    switch (r.getStatus())
    {
      case BUFFER_OVERFLOW:
        // Nothing was consumed, so returning true retries the same input with twice the room.
        appIn = ByteBuffer.allocate(appIn.capacity() * 2);
        return true;
      case CLOSED:
        // On the first close only: report the peer's close_notify at level 1 (warning), then send
        // our own close_notify.
        if (!disconnected)
        {
          disconnected = true;
          if (listener() != null)
          {
            listener().onAlert(1, ALERTS[0]);
            listener().onDisconnected();
          }
          ssl.closeOutbound();
          while (!ssl.isOutboundDone() && wrap(ByteBuffer.allocate(0))) {
          }
        }
        return false;
      case BUFFER_UNDERFLOW:
        return false;
      default:
        // Returns false when nothing moved and the engine still wants input, so pump does not
        // spin.
        return r.bytesConsumed() > 0 || r.bytesProduced() > 0
          || r.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
    }
  }

  private void finished(SSLEngineResult r)
  {
    // FINISHED comes only on the result that completes the handshake; onConnected is called once.
    if (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED && !connected)
    {
      connected = true;
      if (listener() != null) {
        listener().onConnected();
      }
    }
  }

  /**
   * A fatal error: the alert the engine has for the peer is sent, the alert is reported and the
   * error is thrown with the alert's description code.
   */
  private void fail(SSLException e) throws InvalidArgumentException
  {
    String msg = String.valueOf(e.getMessage());
    // Default codes: 46 when Verifier refused the certificate, 40 for other handshake errors, 80
    // otherwise. All three have names in ALERTS.
    int code = refused ? 46 : e instanceof SSLHandshakeException ? 40 : 80;
    // The JDK names the alert after "alert: ", as in "Received fatal alert: bad_certificate",
    // which gives 42.
    int at = msg.indexOf("alert: ");
    if (at >= 0)
    {
      for (int i = 0; i < ALERTS.length; i++) {
        // The last match wins, so "bad_certificate_status_response" gives 113 and not 42.
        if (ALERTS[i] != null && msg.startsWith(ALERTS[i], at + 7)) {
          code = i;
        }
      }
    }
    try
    {
      // Errors while sending the closing alert are ignored, so the error thrown is the original
      // one.
      ssl.closeOutbound();
      while (!ssl.isOutboundDone() && wrap(ByteBuffer.allocate(0))) {
      }
    }
    catch (SSLException ignored) {}
    if (listener() != null) {
      // Level 2 (fatal).
      listener().onAlert(2, ALERTS[code]);
    }
    throw new TlsFatalException(e, code, msg);
  }

  /** The JDK's certificate check, whose outcome the events object sees and may change. */
  private class Verifier extends X509ExtendedTrustManager
  {
    private final X509ExtendedTrustManager trust;

    Verifier(X509ExtendedTrustManager trust)
    {
      this.trust = trust;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException
    {
      String status = "OK";
      try
      {
        // The JDK check, including the host name when endpoint identification is set.
        trust.checkServerTrusted(chain, authType, engine);
      }
      catch (CertificateException e)
      {
        status = String.valueOf(e.getMessage());
      }
      // The listener may overturn the outcome either way. With no listener, the JDK's outcome
      // stands.
      boolean[] accept = { status.equals("OK") };
      if (listener() != null) {
        listener().onServerCertificate(chain[0].getEncoded(), chain[0].getIssuerX500Principal().getName(),
          chain[0].getSubjectX500Principal().getName(), status, accept);
      }
      if (!accept[0])
      {
        // This makes fail report 46 unless the message names another alert.
        refused = true;
        throw new CertificateException("The server certificate was refused: " + status);
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException
    {
      // Only the engine form of the check is supported; the socket and plain forms always reject.
      throw new CertificateException("Only engine connections are checked.");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new CertificateException("Only engine connections are checked.");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException
    {
      // The engine runs in client mode only, so no client check is accepted.
      throw new CertificateException("This engine is a client.");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException
    {
      throw new CertificateException("This engine is a client.");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new CertificateException("This engine is a client.");
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return trust.getAcceptedIssuers();
    }
  }
}
