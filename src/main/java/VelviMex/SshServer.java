/*
 * Runs an SSH server on Apache MINA sshd and turns its callbacks into protected hooks that a
 * subclass overrides. setListening builds a new library server from the stored settings each time
 * listening starts, so changed settings take effect only at the next start. Every accepted session
 * gets a numeric text alias stored as a session attribute; connections maps that alias to the
 * object createSession returns, and aliasOf links each later library callback back to it. Sign-in,
 * service and channel decisions ask the hooks through one-element boolean arrays whose starting
 * values are the defaults. SFTP sessions are rooted in the folder that each connection object
 * names.
 */
package VelviMex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.config.NamedFactoriesListParseResult;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.io.IoAcceptor;
import org.apache.sshd.common.io.IoServiceEventListener;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.DHFactory;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.session.ServerSessionImpl;
import org.apache.sshd.server.session.SessionFactory;
import org.apache.sshd.sftp.common.SftpException;
import org.apache.sshd.sftp.server.SftpErrorStatusDataHandler;
import org.apache.sshd.sftp.server.SftpSubsystemEnvironment;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * SSH server component. Apache MINA sshd runs the protocol; this class configures it from the
 * settings below and turns what happens on each connection into calls of the protected hooks,
 * which a subclass overrides: connection requests, service requests, sign-in, channel opening,
 * channel requests and the SFTP file operations of the connection objects that createSession
 * makes. Properties are read and set as text through runCommand.
 */
public abstract class SshServer extends ComponentBase
{
  /**
   * Session attribute holding the connection alias, which aliasOf reads back in every library
   * callback.
   */
  private static final AttributeRepository.AttributeKey<String> ALIAS = new AttributeRepository.AttributeKey<String>();

  private Object listener;
  /**
   * Library server while listening; it is null when stopped and is set only after a successful
   * start.
   */
  private org.apache.sshd.server.SshServer server = null;
  /**
   * Live connections keyed by alias; sessionCreated adds entries, sessionClosed removes them, and
   * the table is emptied when listening stops.
   */
  private final Hashtable<String, ServerSshSession> connections = new Hashtable<String, ServerSshSession>();
  /**
   * Last alias handed out; aliases count up from "1" and are not reset when listening stops.
   */
  private int nextAlias = 0;
  /**
   * Names passed to recordUser, in order and with duplicates.
   */
  private final Vector<String> users = new Vector<String>();
  private boolean[] sessionFlags = new boolean[2];

  private String listenAddress = "";
  private int listenPort = 22;
  private int receiveBufferSize = 0;
  private int sendBufferSize = 0;
  private boolean noDelay = false;
  private String keyExchangeAlgorithms = "";
  private String encryptionAlgorithms = "";
  private String macAlgorithms = "";
  private String compressionAlgorithms = "";
  private String publicKeyAlgorithms = "";
  private String certificate = "";
  private String hostKeyStore = "";
  /**
   * setListening matches entries by substring, so a value containing "password" or "publickey"
   * enables that method.
   */
  private String allowedAuthMethods = "password,publickey";
  /**
   * Given to the library as its limit on authentication requests per connection.
   */
  private int maxAuthAttempts = 6;
  /**
   * Seconds a connection may stay idle before the library drops it; 0 or less leaves the library's
   * default.
   */
  private int timeout = 60;
  private boolean logDebug = false;
  private int keepAliveInterval = 0;
  private int dirListBufferSize = 100;
  private boolean publicKeyValidationDisabled = false;
  private int preAuthWindow = 0;
  private int authDataBufferSize = 0;
  private int rekeyInterval = 0;
  private int maxPacketSize = 0;
  private int maxReceivePacketSize = 0;
  private int windowSize = 0;
  private long bytesBeforeRekey = 0L;
  private int minRekeyInterval = 0;
  private int maxStartups = 10;
  /**
   * Cached host key source, rebuilt on next use after SSHCert or HostKeyFile changes or after
   * reset.
   */
  private KeyPairProvider hostKeys = null;

  public SshServer(Object listener, Object crypto)
  {
    super(listener, crypto);
    this.listener = listener;
  }

  // ---- socket options ----
  public void setReceiveBufferSize(int size) { this.receiveBufferSize = size; }
  public void setSendBufferSize(int size) { this.sendBufferSize = size; }
  public void setNoDelay(boolean noDelay) { this.noDelay = noDelay; }

  // ---- settings ----
  public void setAuth(String methods) throws InvalidArgumentException { this.allowedAuthMethods = methods; }
  public void setConnectionTimeout(int seconds) throws InvalidArgumentException { this.timeout = seconds; }
  public void setListenAddress(String address) throws InvalidArgumentException { this.listenAddress = address; }
  public void setListenPort(int port) throws InvalidArgumentException { this.listenPort = port; }
  public void setCompressionList(String list) throws InvalidArgumentException { this.compressionAlgorithms = list; }
  public void setEncryptionList(String list) throws InvalidArgumentException { this.encryptionAlgorithms = list; }
  /**
   * While listening, this is the port the library actually bound, which differs from ListenPort
   * when that is 0.
   */
  public int getListenPort() { return this.server != null ? this.server.getPort() : this.listenPort; }
  public String getKeyExchangeAlgorithms() { return this.keyExchangeAlgorithms; }
  public String getEncryptionAlgorithms() { return this.encryptionAlgorithms; }
  public String getMacAlgorithms() { return this.macAlgorithms; }
  public String getCompressionAlgorithms() { return this.compressionAlgorithms; }
  public String getCertificate() { return this.certificate; }
  public String getHostKeyStore() { return this.hostKeyStore; }
  public String getAllowedAuthMethods() { return this.allowedAuthMethods; }
  public int getMaxAuthAttempts() { return this.maxAuthAttempts; }
  public int getTimeout() { return this.timeout; }
  public boolean getLogDebug() { return this.logDebug; }
  public int getKeepAliveInterval() { return this.keepAliveInterval; }
  public int getDirListBufferSize() { return this.dirListBufferSize; }
  public boolean isPublicKeyValidationDisabled() { return this.publicKeyValidationDisabled; }
  public int getPreAuthWindow() { return this.preAuthWindow; }
  public int getAuthDataBufferSize() { return this.authDataBufferSize; }
  public int getRekeyInterval() { return this.rekeyInterval; }
  public int getMaxPacketSize() { return this.maxPacketSize; }
  public int getMaxReceivePacketSize() { return this.maxReceivePacketSize; }
  public int getWindowSize() { return this.windowSize; }
  public long getBytesBeforeRekey() { return this.bytesBeforeRekey; }
  public int getMinRekeyInterval() { return this.minRekeyInterval; }
  public int getMaxStartups() { return this.maxStartups; }

  /**
   * The signature algorithms of the host key that SSHPublicKeyAlgorithms allows (all when it is
   * empty); an RSA key signs with rsa-sha2-512, rsa-sha2-256 and ssh-rsa.
   */
  public String[] getPublicKeyAlgorithms()
  {
    List<String> out = new ArrayList<String>();
    // An empty SSHPublicKeyAlgorithms splits into a single empty entry, so the length test below,
    // not this list, is what lets every algorithm through.
    List<String> allowed = Arrays.asList(this.publicKeyAlgorithms.split(","));
    try {
      for (KeyPair kp : hostKeys().loadKeys(null)) {
        String type = KeyUtils.getKeyType(kp.getPublic());
        // An RSA host key offers three signature algorithms and any other key type only its own;
        // with "rsa-sha2-256,ssh-ed25519" allowed and one RSA key, the result is just
        // rsa-sha2-256.
        List<String> algs = type.equals("ssh-rsa") ? Arrays.asList("rsa-sha2-512", "rsa-sha2-256", "ssh-rsa")
          : Collections.singletonList(type);
        for (String a : algs) {
          if (this.publicKeyAlgorithms.length() == 0 || allowed.contains(a)) out.add(a);
        }
      }
    } catch (Exception e) {
      // Failures to load the host key, such as an unreadable HostKeyFile, surface as code 1005.
      throw new InvalidArgumentException(1005, "Cannot load the host key: " + e.getMessage());
    }
    return out.toArray(new String[0]);
  }

  public boolean isListening()
  {
    return this.server != null && this.server.isStarted();
  }

  /** Same as setListening. */
  public void setEnabled(boolean enabled) throws InvalidArgumentException
  {
    setListening(enabled);
  }

  /**
   * Starts the server on ListenAddress:ListenPort (0 takes a free port), or stops it and drops
   * every connection.
   */
  public void setListening(boolean listening) throws InvalidArgumentException
  {
    // Nothing happens while the component initializes, or when the server is already in the
    // requested state.
    if (this.initializing || listening == isListening()) {
      return;
    }
    if (!listening) {
      try {
        // stop(true) closes the server at once; an I/O error is ignored because the server is
        // discarded either way.
        this.server.stop(true);
      } catch (IOException e) {
        // stopped anyway
      }
      this.server = null;
      // Cleared here directly rather than left to sessionClosed for each session.
      this.connections.clear();
      return;
    }
    // A fresh library server is built on every start from the current settings.
    org.apache.sshd.server.SshServer s = org.apache.sshd.server.SshServer.setUpDefaultServer();
    // An empty ListenAddress leaves the library's default bind address.
    if (this.listenAddress.length() > 0) s.setHost(this.listenAddress);
    s.setPort(this.listenPort);
    s.setKeyPairProvider(hostKeys());
    // Each algorithm list keeps only names the library knows; an empty or wholly unknown list
    // leaves the library defaults.
    List<String> names = known(BuiltinCiphers.parseCiphersList(this.encryptionAlgorithms));
    if (!names.isEmpty()) s.setCipherFactoriesNames(names);
    names = known(BuiltinMacs.parseMacsList(this.macAlgorithms));
    if (!names.isEmpty()) s.setMacFactoriesNames(names);
    names = known(BuiltinCompressions.parseCompressionsList(this.compressionAlgorithms));
    if (!names.isEmpty()) s.setCompressionFactoriesNames(names);
    List<DHFactory> kex = BuiltinDHFactories.parseDHFactoriesList(this.keyExchangeAlgorithms).getParsedFactories();
    // The parsed Diffie-Hellman factories are turned into server key-exchange factories through
    // DH2KEX.
    if (!kex.isEmpty()) s.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, kex, ServerBuilder.DH2KEX));
    // Buffer sizes, window size and packet size are applied only when positive; TCP_NODELAY and
    // the authentication limit are always set.
    if (this.receiveBufferSize > 0) CoreModuleProperties.SOCKET_RCVBUF.set(s, this.receiveBufferSize);
    if (this.sendBufferSize > 0) CoreModuleProperties.SOCKET_SNDBUF.set(s, this.sendBufferSize);
    CoreModuleProperties.TCP_NODELAY.set(s, this.noDelay);
    CoreModuleProperties.MAX_AUTH_REQUESTS.set(s, this.maxAuthAttempts);
    if (this.timeout > 0) CoreModuleProperties.IDLE_TIMEOUT.set(s, Duration.ofSeconds(this.timeout));
    if (this.windowSize > 0) CoreModuleProperties.WINDOW_SIZE.set(s, (long) this.windowSize);
    if (this.maxPacketSize > 0) CoreModuleProperties.MAX_PACKET_SIZE.set(s, (long) this.maxPacketSize);
    if (this.allowedAuthMethods.contains("password")) {
      // Both authenticators route to authenticate: the password path passes empty key fields, and
      // the public-key path passes the key in authorized_keys form, its MD5 fingerprint and its
      // type.
      s.setPasswordAuthenticator((user, pwd, session) -> authenticate(session, user, pwd, "", "", ""));
    }
    if (this.allowedAuthMethods.contains("publickey")) {
      s.setPublickeyAuthenticator((user, key, session) -> authenticate(session, user, "", publicKeyText(key),
        KeyUtils.getFingerPrint(BuiltinDigests.md5, key), KeyUtils.getKeyType(key)));
    }
    // Keyboard-interactive sign-in is switched off whatever SSHAuthMethods holds.
    s.setKeyboardInteractiveAuthenticator(null);
    s.setSessionFactory(new HookedSessionFactory(s));
    s.setIoServiceEventListener(new IoServiceEventListener() {
      @Override
      public void connectionAccepted(IoAcceptor acceptor, SocketAddress local, SocketAddress service, SocketAddress remote)
        throws IOException
      {
        InetSocketAddress a = (InetSocketAddress) remote;
        // A connection is accepted unless onConnectionRequest clears accept[0]; the refusal is
        // signalled to the library by throwing.
        boolean[] accept = new boolean[] { true };
        onConnectionRequest(a.getAddress().getHostAddress(), a.getPort(), accept);
        if (!accept[0]) {
          throw new IOException("Connection refused");
        }
      }
    });
    s.addSessionListener(new Sessions());
    // This is the only channel factory, so "session" is the only channel type a client can open.
    s.setChannelFactories(Collections.singletonList(new SessionChannels()));
    SftpSubsystemFactory sftp = new SftpSubsystemFactory();
    // Two separate SftpEvents objects serve as the event listener and as the file-system accessor.
    sftp.addSftpEventListener(new SftpEvents(this));
    sftp.setFileSystemAccessor(new SftpEvents(this));
    sftp.setErrorStatusDataHandler(new SftpErrorStatusDataHandler() {
      @Override
      public String resolveErrorMessage(SftpSubsystemEnvironment env, int id, Throwable e, int status, int cmd, Object... args)
      {
        // A refusal by the listener carries the connection's own message.
        return e instanceof SftpException ? e.getMessage()
          : SftpErrorStatusDataHandler.super.resolveErrorMessage(env, id, e, status, cmd, args);
      }
    });
    // SFTP is the only subsystem offered.
    s.setSubsystemFactories(Collections.singletonList(sftp));
    s.setFileSystemFactory(new RootFileSystems());
    try {
      s.start();
    } catch (IOException e) {
      // Start failures, such as a port already in use, become code 2002 and leave server null, so
      // isListening stays false.
      throw new InvalidArgumentException(2002, "Cannot listen on " + this.listenAddress + ":" + this.listenPort + ": " + e.getMessage());
    }
    this.server = s;
  }

  private KeyPairProvider hostKeys()
  {
    if (this.hostKeys == null) {
      // A configured key file is used as it is; otherwise the library's generator host key
      // provider supplies the key.
      this.hostKeys = this.certificate.length() > 0 ? new FileKeyPairProvider(Paths.get(this.certificate))
        : new SimpleGeneratorHostKeyProvider();
    }
    return this.hostKeys;
  }

  private static List<String> known(NamedFactoriesListParseResult<?, ?> result)
  {
    List<String> names = new ArrayList<String>();
    for (NamedResource f : result.getParsedFactories()) {
      names.add(f.getName());
    }
    return names;
  }

  /** The key as in an authorized_keys line: "type base64-blob". */
  private static String publicKeyText(PublicKey key)
  {
    return PublicKeyEntry.toString(key);
  }

  public void setListener(Object listener)
  {
    this.listener = listener;
  }

  @Override
  public void reset()
  {
    try {
      // Stops listening and then drops the cached host keys so the next start reloads them.
      setListening(false);
    } catch (InvalidArgumentException e) {
      // stopping does not fail
    }
    this.hostKeys = null;
  }

  /** Reads ("Name") or sets ("Name=Value") a property. */
  public String runCommand(String text) throws InvalidArgumentException
  {
    return config(new ConfigProperty(text));
  }

  protected String config(ConfigProperty p)
  {
    // Setters only store text, so ListenAddress, ListenPort and the algorithm lists take effect at
    // the next start, while Listening starts or stops the server at once.
    if (p.nameEquals("Listening")) {
      if (p.isGet()) return String.valueOf(isListening());
      setListening(p.getBooleanValue());
    } else if (p.nameEquals("LocalHost") || p.nameEquals("ListenAddress")) {
      if (p.isGet()) return this.listenAddress;
      this.listenAddress = p.getValue();
    } else if (p.nameEquals("LocalPort") || p.nameEquals("ListenPort")) {
      // While listening, LocalPort reads back the bound port.
      if (p.isGet()) return String.valueOf(getListenPort());
      this.listenPort = p.getIntValue();
    } else if (p.nameEquals("SSHCert") || p.nameEquals("HostKeyFile")) {
      if (p.isGet()) return this.certificate;
      this.certificate = p.getValue();
      // Forgets the cached key provider so HostKeyFingerprint and the next start read the new
      // file.
      this.hostKeys = null;
    } else if (p.nameEquals("SSHAuthMethods")) {
      if (p.isGet()) return this.allowedAuthMethods;
      this.allowedAuthMethods = p.getValue();
    } else if (p.nameEquals("SSHPublicKeyAlgorithms")) {
      if (p.isGet()) return this.publicKeyAlgorithms;
      this.publicKeyAlgorithms = p.getValue();
    } else if (p.nameEquals("SSHMacAlgorithms")) {
      if (p.isGet()) return this.macAlgorithms;
      this.macAlgorithms = p.getValue();
    } else if (p.nameEquals("SSHKeyExchangeAlgorithms")) {
      if (p.isGet()) return this.keyExchangeAlgorithms;
      this.keyExchangeAlgorithms = p.getValue();
    } else if (p.nameEquals("MaxAuthAttempts")) {
      if (p.isGet()) return String.valueOf(this.maxAuthAttempts);
      this.maxAuthAttempts = p.getIntValue();
    } else if (p.nameEquals("MaxStartups")) {
      if (p.isGet()) return String.valueOf(this.maxStartups);
      this.maxStartups = p.getIntValue();
    } else if (p.nameEquals("LogDebug")) {
      if (p.isGet()) return String.valueOf(this.logDebug);
      this.logDebug = p.getBooleanValue();
    } else if (p.nameEquals("ConnectionCount")) {
      // ConnectionCount and HostKeyFingerprint are read-only, and their setter form returns the
      // current value just as a getter does.
      return String.valueOf(getConnectionCount());
    } else if (p.nameEquals("HostKeyFingerprint")) {
      return hostKeyFingerprint();
    } else {
      // Unknown names fail with code 101.
      throw new InvalidArgumentException(101, "Unknown property: " + p.getName() + ".");
    }
    return "";
  }

  private String hostKeyFingerprint()
  {
    try {
      // Returns the fingerprint of the first host key in the library's default digest, or an empty
      // string when the provider has no key.
      for (KeyPair kp : hostKeys().loadKeys(null)) {
        return KeyUtils.getFingerPrint(kp.getPublic());
      }
    } catch (Exception e) {
      throw new InvalidArgumentException(1005, "Cannot load the host key: " + e.getMessage());
    }
    return "";
  }

  // ---- connections ----

  /**
   * Makes the object that stands for one accepted connection. The socket is owned by the SSH
   * library, so client is null.
   */
  protected abstract ServerSshSession createSession(Socket client, String connAlias);

  public Object findConnection(Object alias)
  {
    // A null alias gives null without touching the table, and an alias not in the table also gives
    // null.
    return alias == null ? null : this.connections.get(alias);
  }

  public Hashtable<String, ServerSshSession> getConnections()
  {
    // Returns the live table itself, so callers see later additions and removals.
    return this.connections;
  }

  public int getConnectionCount()
  {
    return this.connections.size();
  }

  public void logMessage(String id, String message)
  {
    // Logged with code 1 and kind "Info".
    fireLog(id, 1, message, "Info");
  }

  /** Keeps the names of the users that signed in. */
  public void recordUser(String user)
  {
    this.users.add(user);
  }

  public void setSessionFlags(boolean first, boolean second)
  {
    // Replaces the array rather than changing it in place.
    this.sessionFlags = new boolean[] { first, second };
  }

  // ---- hooks ----

  protected void onConnectionRequest(String ip, int port, boolean[] accept) { }
  /**
   * The default hooks do nothing, so each boolean[] answer keeps the value its caller set:
   * connections, services and channel opens stay allowed, while sign-in and channel requests stay
   * refused.
   */
  protected void onConnectionError(String connAlias, int err, String message) { }
  public void onUserAuthenticated(String connAlias, String user) { }
  /**
   * The weakMessage array passed by authenticate is not read afterwards.
   */
  public void onUserAuthRequest(String connAlias, String user, String password, String publicKey, String fingerprint,
    boolean[] ok, boolean[] disconnect, String[] weakMessage, String algorithm) { }
  public void onChannelOpenRequest(String connAlias, String cookie, String type, byte[] payload, boolean[] allow) { }
  public void onChannelOpened(String connAlias, String cookie, byte[] payload) { }
  public void onChannelRequest(String connAlias, String cookie, String type, byte[] payload, boolean[] allow) { }
  public void onChannelRequested(String connAlias, String cookie, String type, byte[] payload) { }
  public void onServiceRequest(String connAlias, String service, boolean[] allow) { }
  public void fireInfo(String connectionId, String message) { }
  public void fireLog(String connectionId, int code, String message, String kind) { }
  public void onConnected(String connAlias, ConnectionInfo info) { }
  /**
   * HookedChannel calls this only for "subsystem" requests and does not read the arrays back.
   */
  public void onSessionRequest(String connAlias, int cookie, String subsystem, int[] exitStatus, String[] stdout,
    String[] stderr, String[] commandLine) { }
  protected void onSessionEvent(String connAlias, int cookie, String subsystem) { }

  static String aliasOf(Session session)
  {
    String alias = session.getAttribute(ALIAS);
    // A session without an alias maps to "", which matches no entry in connections.
    return alias == null ? "" : alias;
  }

  ServerSshSession connectionOf(Session session)
  {
    return this.connections.get(aliasOf(session));
  }

  private boolean authenticate(ServerSession session, String user, String pwd, String key, String fingerprint, String alg)
  {
    // ok and disconnect both start false; if the hook sets disconnect, the session closes at once,
    // and the sign-in result is still ok[0].
    boolean[] ok = new boolean[] { false };
    boolean[] disconnect = new boolean[] { false };
    onUserAuthRequest(aliasOf(session), user, pwd, key, fingerprint, ok, disconnect, new String[] { "" }, alg);
    if (disconnect[0]) {
      session.close(true);
    }
    return ok[0];
  }

  /** Fires the session hooks of each connection. */
  private class Sessions implements SessionListener
  {
    @Override
    public void sessionCreated(Session session)
    {
      // Aliases are decimal counts: the first session gets "1" and the next "2".
      String alias = String.valueOf(++nextAlias);
      // Set before createSession so that hooks fired during creation can already resolve the
      // alias.
      session.setAttribute(ALIAS, alias);
      ServerSshSession c;
      try {
        c = createSession(null, alias);
      } catch (InvalidArgumentException e) {
        // When createSession throws, the error goes to onConnectionError and the session is closed
        // without ever entering connections.
        onConnectionError(alias, e.getCode(), e.getMessage());
        session.close(true);
        return;
      }
      connections.put(alias, c);
      InetSocketAddress a = (InetSocketAddress) session.getRemoteAddress();
      onConnected(alias, new ConnectionInfo(a.getAddress().getHostAddress(), a.getPort()));
    }

    @Override
    public void sessionEvent(Session session, Event event)
    {
      if (event == Event.Authenticated) {
        onUserAuthenticated(aliasOf(session), session.getUsername());
      }
    }

    @Override
    public void sessionException(Session session, Throwable t)
    {
      // Every session exception is reported with code 301, and a null message becomes the text
      // "null".
      onConnectionError(aliasOf(session), 301, String.valueOf(t.getMessage()));
    }

    @Override
    public void sessionClosed(Session session)
    {
      // Removal goes by alias, so a session that never entered connections removes nothing.
      connections.remove(aliasOf(session));
    }
  }

  /** Asks onServiceRequest before a service starts. */
  private class HookedSessionFactory extends SessionFactory
  {
    HookedSessionFactory(org.apache.sshd.server.SshServer s)
    {
      super(s);
    }

    @Override
    protected ServerSessionImpl doCreateSession(IoSession io) throws Exception
    {
      // The sessions made here pass each service request through onServiceRequest first.
      return new ServerSessionImpl(getServer(), io) {
        @Override
        protected boolean handleServiceRequest(String service, Buffer buffer) throws Exception
        {
          boolean[] allow = new boolean[] { true };
          onServiceRequest(aliasOf(this), service, allow);
          if (!allow[0]) {
            // A refused service ends the whole connection, and returning false keeps the library
            // from starting that service.
            disconnect(7, "Service not available: " + service); // SSH_DISCONNECT_SERVICE_NOT_AVAILABLE
            return false;
          }
          return super.handleServiceRequest(service, buffer);
        }
      };
    }
  }

  /** Opens "session" channels that onChannelOpenRequest allows. */
  private class SessionChannels implements ChannelFactory
  {
    @Override
    public String getName()
    {
      return "session";
    }

    @Override
    public Channel createChannel(Session session) throws IOException
    {
      boolean[] allow = new boolean[] { true };
      // No channel exists yet, so the cookie is blank and the payload empty; a refusal returns
      // null instead of a channel.
      onChannelOpenRequest(aliasOf(session), "", "session", new byte[0], allow);
      return allow[0] ? new HookedChannel() : null;
    }
  }

  /**
   * A session channel that passes each channel request, as the whole SSH_MSG_CHANNEL_REQUEST
   * message, to onChannelRequest before serving it.
   */
  private class HookedChannel extends ChannelSession
  {
    @Override
    public org.apache.sshd.client.future.OpenFuture open(long recipient, long rwSize, long packetSize, Buffer buffer)
    {
      org.apache.sshd.client.future.OpenFuture f = super.open(recipient, rwSize, packetSize, buffer);
      // Fired after the library has opened the channel, with the channel id as the cookie.
      onChannelOpened(aliasOf(getSession()), String.valueOf(getChannelId()), new byte[0]);
      return f;
    }

    @Override
    protected RequestHandler.Result handleInternalRequest(String type, boolean wantReply, Buffer buffer) throws IOException
    {
      ByteArrayBuffer msg = new ByteArrayBuffer();
      // Rebuilds the request message around the unread request data: byte 98, uint32 channel id,
      // string type, boolean want-reply, then the remaining bytes; for an sftp subsystem request
      // that tail is the string "sftp".
      msg.putByte((byte) 98); // SSH_MSG_CHANNEL_REQUEST
      msg.putUInt(getChannelId());
      msg.putString(type);
      msg.putBoolean(wantReply);
      // Copies from rpos without moving it, so the parent handler can still read the request data.
      msg.putRawBytes(buffer.array(), buffer.rpos(), buffer.available());
      byte[] payload = msg.getCompactData();
      String alias = aliasOf(getSession());
      String cookie = String.valueOf(getChannelId());
      // allow starts false, so a request gets a failure reply, and never reaches the parent,
      // unless onChannelRequest sets it.
      boolean[] allow = new boolean[] { false };
      onChannelRequest(alias, cookie, type, payload, allow);
      if (!allow[0]) {
        return RequestHandler.Result.ReplyFailure;
      }
      RequestHandler.Result result = super.handleInternalRequest(type, wantReply, buffer);
      // Fired only after the parent has handled the request, whatever the result.
      onChannelRequested(alias, cookie, type, payload);
      if (type.equals("subsystem")) {
        // Skips the message number, channel id, type and want-reply to reach the subsystem name.
        SshDataReader r = new SshDataReader(payload);
        r.readByte();
        r.readInt();
        r.skipString();
        r.readBoolean();
        onSessionRequest(alias, (int) getChannelId(), r.readString(), new int[] { 0 }, new String[] { "" },
          new String[] { "" }, new String[] { "" });
      }
      return result;
    }
  }

  /**
   * Serves each connection the folder its connection object names as root, or the working
   * folder when none is set.
   */
  private class RootFileSystems implements FileSystemFactory
  {
    private Path root(SessionContext session)
    {
      ServerSshSession c = connectionOf((Session) session);
      // Connections not in the table, and those whose root directory is empty, fall back to the
      // process working folder.
      String root = c == null ? "" : c.getRootDirectory();
      return Paths.get(root.length() > 0 ? root : System.getProperty("user.dir")).toAbsolutePath();
    }

    @Override
    public Path getUserHomeDir(SessionContext session) throws IOException
    {
      return root(session);
    }

    @Override
    public FileSystem createFileSystem(SessionContext session) throws IOException
    {
      // Each file system maps the client's "/" onto that folder.
      return new VirtualFileSystemFactory(root(session)).createFileSystem(session);
    }
  }
}
