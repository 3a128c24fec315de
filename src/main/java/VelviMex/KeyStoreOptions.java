package VelviMex;

import java.nio.charset.StandardCharsets;

/**
 * Which certificate or key, from which store: the store type (0 USER ... 23 PKCS11, 99 AUTO),
 * the store (a file path, or the store itself as text), its password, the key alias and the
 * certificate subject. A certificate or key given directly is kept as its encoded bytes.
 */
public class KeyStoreOptions
{
  /**
   * AUTO is the default store type.
   */
  public static final int AUTO = 99;

  private int storeType = AUTO;
  private String storePath = "";
  private String storePassword = "";
  private String alias = "";
  private String subject = "";
  private byte[] encoded = EmptyBytes.EMPTY;

  public KeyStoreOptions()
  {
  }

  /** A certificate or key given as text (PEM or base64). */
  public KeyStoreOptions(String encoded)
  {
    // The text is kept twice, as UTF-8 bytes and as storePath, and openStore uses the bytes first.
    // Null leaves both empty.
    this(encoded == null ? null : encoded.getBytes(StandardCharsets.UTF_8));
    this.storePath = encoded == null ? "" : encoded;
  }

  /** A certificate or key given as PEM or DER bytes. */
  public KeyStoreOptions(byte[] encoded)
  {
    // An empty array means nothing was given directly, so openStore goes by storePath.
    this.encoded = encoded == null ? EmptyBytes.EMPTY : encoded;
  }

  public KeyStoreOptions(int storeType, String store, String password, String subject)
  {
    // The alias defaults to "".
    this(storeType, store, password, "", subject);
  }

  public KeyStoreOptions(int storeType, String store, String password, String alias, String subject)
  {
    // storeType is not checked. Null strings become "", so the getters never return null.
    this.storeType = storeType;
    this.storePath = store == null ? "" : store;
    this.storePassword = password == null ? "" : password;
    this.alias = alias == null ? "" : alias;
    this.subject = subject == null ? "" : subject;
  }

  public byte[] getEncoded()
  {
    return encoded;
  }

  public int getStoreType()
  {
    return storeType;
  }

  public void setStoreType(int storeType)
  {
    this.storeType = storeType;
  }

  public String getStorePath()
  {
    return storePath;
  }

  public String getStorePassword()
  {
    return storePassword;
  }

  public void setPassword(String password)
  {
    this.storePassword = password == null ? "" : password;
  }

  public void setPasswordBytes(byte[] password)
  {
    // Password bytes are read as UTF-8.
    setPassword(password == null ? null : new String(password, StandardCharsets.UTF_8));
  }

  public String getAlias()
  {
    return alias;
  }

  public void setAlias(String alias)
  {
    this.alias = alias == null ? "" : alias;
  }

  public String getSubject()
  {
    return subject;
  }
}
