/*
 * Holds one accepted socket and its alias together with the SSH settings given to it. Every
 * setting is written through a setter, and only the alias and root directory can be read back.
 * applyConfig parses a Name=Value text and keeps only LogDebug, so it is the only way logDebug
 * changes.
 */
package VelviMex;

import java.net.Socket;

/**
 * One connection accepted by an SshServer, with the SSH settings it was given when it was made.
 */
public class ServerSshSession
{
  /**
   * Protected and final, so subclasses can reach the same socket given at construction; no getter
   * exposes it.
   */
  protected final Socket client;
  protected final String connAlias;
  /**
   * The String settings start empty rather than null.
   */
  private String rootDirectory = "";
  private String keyExchangeAlgorithms = "";
  private String encryptionAlgorithms = "";
  private String macAlgorithms = "";
  private String compressionAlgorithms = "";
  private String certificate = "";
  private String hostKeyStore = "";
  /**
   * Starts as an empty array; setPublicKeyAlgorithms stores the caller's array itself, so the
   * caller's later changes to it show here.
   */
  private String[] publicKeyAlgorithms = new String[0];
  private String allowedAuthMethods = "";
  /**
   * The int, long and boolean settings keep Java's zero or false defaults until their setters run.
   */
  private int maxAuthAttempts;
  private int timeout;
  private int keepAliveInterval;
  private boolean publicKeyValidationDisabled;
  private int preAuthWindow;
  private int authDataBufferSize;
  private int rekeyInterval;
  private int maxPacketSize;
  private int maxReceivePacketSize;
  private int windowSize;
  private long bytesBeforeRekey;
  private int minRekeyInterval;
  /**
   * Changed only by applyConfig, and no setter or getter reaches it.
   */
  private boolean logDebug;

  public ServerSshSession(Socket client, String connAlias)
  {
    this.client = client;
    this.connAlias = connAlias;
  }

  public String getConnAlias() { return this.connAlias; }
  public String getRootDirectory() { return this.rootDirectory; }
  /**
   * Turns null into "", so getRootDirectory never returns null.
   */
  public void setRootDirectory(String dir) { this.rootDirectory = dir == null ? "" : dir; }
  /**
   * Unlike setRootDirectory, these setters store null as given, so their fields can become null.
   */
  public void setKeyExchangeAlgorithms(String v) { this.keyExchangeAlgorithms = v; }
  public void setEncryptionAlgorithms(String v) { this.encryptionAlgorithms = v; }
  public void setMacAlgorithms(String v) { this.macAlgorithms = v; }
  public void setCompressionAlgorithms(String v) { this.compressionAlgorithms = v; }
  public void setCertificate(String v) { this.certificate = v; }
  public void setHostKeyStore(String v) { this.hostKeyStore = v; }
  public void setPublicKeyAlgorithms(String[] v) { this.publicKeyAlgorithms = v; }
  public void setAllowedAuthMethods(String v) { this.allowedAuthMethods = v; }
  public void setMaxAuthAttempts(int v) { this.maxAuthAttempts = v; }
  public void setTimeout(int v) { this.timeout = v; }
  public void setKeepAliveInterval(int v) { this.keepAliveInterval = v; }
  public void setPublicKeyValidationDisabled(boolean v) { this.publicKeyValidationDisabled = v; }
  public void setPreAuthWindow(int v) { this.preAuthWindow = v; }
  public void setAuthDataBufferSize(int v) { this.authDataBufferSize = v; }
  public void setRekeyInterval(int v) { this.rekeyInterval = v; }
  public void setMaxPacketSize(int v) { this.maxPacketSize = v; }
  public void setMaxReceivePacketSize(int v) { this.maxReceivePacketSize = v; }
  public void setWindowSize(int v) { this.windowSize = v; }
  public void setBytesBeforeRekey(long v) { this.bytesBeforeRekey = v; }
  public void setMinRekeyInterval(int v) { this.minRekeyInterval = v; }

  /** Sets a property given as "Name=Value"; LogDebug is the one kept here. */
  public void applyConfig(String text)
  {
    ConfigProperty p = new ConfigProperty(text);
    // Any other property name is accepted and dropped without effect or error.
    if (p.hasName("LogDebug")) {
      this.logDebug = p.getBooleanValue();
    }
  }
}
