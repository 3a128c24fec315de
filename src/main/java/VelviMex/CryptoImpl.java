/*
 * Holds the settings of the message-protection component as text in a table keyed by lowercase
 * name; the typed setters fill it and config reads it back. Every setter goes through set, which
 * stores String.valueOf of the value, so a boolean reads back as "true" or "false" and an int as
 * its decimal text. The key-store options are mirrored into the table as KeyStoreType and
 * KeyStoreSubject whenever they are set, once already by the constructor.
 */
package VelviMex;

import java.util.Hashtable;

/**
 * Message-protection component behind {@link CryptoWrapper}: holds its settings, which
 * {@link #config} reads back by name (case-insensitive).
 */
class CryptoImpl
{
  public boolean initializing = false;

  private final CryptoEvents owner;
  private final Hashtable<String, String> settings = new Hashtable<String, String>();
  /**
   * Starts as default options so the constructor has options to mirror into the table before any
   * caller sets its own.
   */
  private KeyStoreOptions keyStoreOptions = new KeyStoreOptions();

  CryptoImpl(CryptoEvents owner, Object context)
  {
    this.owner = owner;
    setKeyStoreOptions(keyStoreOptions);
  }

  private void set(String name, Object value)
  {
    // Lowercasing here and in config makes lookups case-insensitive; String.valueOf turns a null
    // value into the text "null", so a name once set never reads back as missing.
    settings.put(name.toLowerCase(), String.valueOf(value));
  }

  public void setActive(boolean v) { set("Active", v); }
  public void setEncoding(int v) { set("Encoding", v); }
  public void setInputFile(String v) { set("InputFile", v); }
  public void setOutputFile(String v) { set("OutputFile", v); }
  public void setInputMessage(String v) { set("InputMessage", v); }
  public void setEncryptionAlgorithm(String v) { set("EncryptionAlgorithm", v); }
  public void setRecipientAddress(String v) { set("RecipientAddress", v); }
  public void setKeySize(int v) { set("KeySize", v); }
  public void setOverwrite(boolean v) { set("Overwrite", v); }
  public void setDetachedSignature(boolean v) { set("DetachedSignature", v); }
  public void setSignerName(String v) { set("SignerName", v); }
  public void setMessageId(String v) { set("MessageId", v); }
  public void setSignatureFormat(int v) { set("SignatureFormat", v); }
  public void setOutputMessage(String v) { set("OutputMessage", v); }
  public void setKeyPassword(String v) { set("KeyPassword", v); }
  public void setUserId(String v) { set("UserId", v); }
  public void setComment(String v) { set("Comment", v); }
  public void setCompressionLevel(int v) { set("CompressionLevel", v); }
  public void setSignatureHashAlgorithm(String v) { set("SignatureHashAlgorithm", v); }
  public void setProxyType(int v) { set("ProxyType", v); }
  public void setProtocolVersion(int v) { set("ProtocolVersion", v); }
  public void setLogFile(String v) { set("LogFile", v); }
  public void setTimeout(int v) { set("Timeout", v); }

  public void setKeyStoreOptions(KeyStoreOptions options)
  {
    // A null argument falls back to default options, so the two mirrored settings are still
    // written.
    keyStoreOptions = options == null ? new KeyStoreOptions() : options;
    set("KeyStoreType", keyStoreOptions.getStoreType());
    set("KeyStoreSubject", keyStoreOptions.getSubject());
  }

  /** The value of a setting; an unknown name is refused. */
  public String config(String name)
  {
    // The name is trimmed as well as lowercased, so " active " finds the value stored by
    // setActive.
    String value = name == null ? null : settings.get(name.trim().toLowerCase());
    // Both a null name and a name never set end here, since set never stores a null value.
    if (value == null) throw new InvalidArgumentException(0, "Unknown configuration setting: " + name);
    return value;
  }
}
