/*
 * Wraps a KeyStoreEngine behind a setter-style API and passes the engine's status and progress
 * callbacks on to an optional KeyStoreListener. The constructor creates the engine with this
 * object as its progress listener and gives it default settings. The setters then change
 * credentials, store type, option and key data. commit runs the engine's apply step, and
 * getKeyBytes reads back its output bytes. Every method that calls into the engine, except the
 * constructor and getKeyBytes, rethrows the engine's InvalidArgumentException wrapped in
 * WrappedRuntimeException.
 */
package VelviMex;

public class KeyStoreConfig implements ProgressListener {

  /**
   * Created once in the constructor and used by every later call; no method replaces it.
   */
  private KeyStoreEngine engine = null;
  /**
   * May be null, in which case the two callbacks do nothing.
   */
  private KeyStoreListener listener = null;

  /**
   * Builds an instance with no listener, so status and progress events are dropped.
   */
  public KeyStoreConfig() {
    this(null);
  }

  public KeyStoreConfig(KeyStoreListener listener) {
    this(listener, null);
  }

  /**
   * When callbackObject is null, the instance itself is passed as the engine's second argument, so
   * the engine never receives null there.
   */
  public KeyStoreConfig(KeyStoreListener listener,
                        Object callbackObject) {
    this.listener = listener;
    try {
      this.engine = new KeyStoreEngine(this, (callbackObject == null) ? this : callbackObject);
      // The initializing flag stays raised while the defaults below are written and is lowered
      // afterwards. An InvalidArgumentException from any default setter is swallowed, and the
      // defaults after it are left unset.
      this.engine.initializing = true;
      this.engine.setOverwrite(false);
      this.engine.setOption(0x02);
      // Input and output byte arrays, key data and both file names all start empty.
      this.engine.setInputBytes(new byte[] { });
      this.engine.setOutputBytes(new byte[] { });
      this.engine.setInputFile("");
      this.engine.setKeyData(new byte[] { });
      this.engine.setOutputFile("");
      this.engine.setDetached(false);
      this.engine.setStrict(false);
      this.engine.setEncodeOutput(false);
      this.engine.setIncludeChain(false);
    } catch (InvalidArgumentException e) {
      // Do nothing
    }
    this.engine.initializing = false;
  }

  /**
   * Replaces the engine's options with a default-constructed KeyStoreOptions object.
   */
  public void clearOptions() {
    try {
      this.engine.setOptions(new KeyStoreOptions());
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Replaces the whole options object at once, whereas the single-value setters below change
   * fields of the engine's current credentials.
   */
  public void setCredentials(int type,
                             java.lang.String filename,
                             java.lang.String password,
                             java.lang.String subject) {
    try {
      this.engine.setOptions(new KeyStoreOptions(type, filename, password, subject));
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setCredentialsWithAlias(int type,
                                      java.lang.String filename,
                                      java.lang.String password,
                                      java.lang.String keyalias,
                                      java.lang.String subject) {
    try {
      this.engine.setOptions(new KeyStoreOptions(type, filename, password, keyalias, subject));
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * String.getBytes() uses the platform default charset, unlike setSecret, which encodes with the
   * engine's charset. A null value throws NullPointerException before the engine is reached.
   */
  public void setPasswordBytes(java.lang.String value) {
    try {
      this.engine.getCredentials().setPasswordBytes(value.getBytes());
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setPassword(java.lang.String password) {
    try {
      this.engine.getCredentials().setPassword(password);
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * The numeric code is passed through without a check here; any range check is left to the
   * engine's setStoreType.
   */
  public void setStoreTypeCode(int value) {
    try {
      this.engine.getCredentials().setStoreType(value);
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Matching ignores case, so "pfxfile" and "PFXFILE" both give 0x0002. Codes run from 0x0000 to
   * 0x0017 in list order, and AUTO maps to 0x0063. Null or any other string throws, and the error
   * is wrapped the same way as the engine's own errors.
   */
  public void setStoreType(java.lang.String value) {
    try {
      if (value == null) {
        throw new InvalidArgumentException("The Enum string value can't be null.");
      } else if (value.equalsIgnoreCase("USER")) {
        setStoreTypeCode(0x0000);
      } else if (value.equalsIgnoreCase("MACHINE")) {
        setStoreTypeCode(0x0001);
      } else if (value.equalsIgnoreCase("PFXFILE")) {
        setStoreTypeCode(0x0002);
      } else if (value.equalsIgnoreCase("PFXBLOB")) {
        setStoreTypeCode(0x0003);
      } else if (value.equalsIgnoreCase("JKSFILE")) {
        setStoreTypeCode(0x0004);
      } else if (value.equalsIgnoreCase("JKSBLOB")) {
        setStoreTypeCode(0x0005);
      } else if (value.equalsIgnoreCase("PEMKEY_FILE")) {
        setStoreTypeCode(0x0006);
      } else if (value.equalsIgnoreCase("PEMKEY_BLOB")) {
        setStoreTypeCode(0x0007);
      } else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
        setStoreTypeCode(0x0008);
      } else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
        setStoreTypeCode(0x0009);
      } else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
        setStoreTypeCode(0x000A);
      } else if (value.equalsIgnoreCase("P7BFILE")) {
        setStoreTypeCode(0x000B);
      } else if (value.equalsIgnoreCase("P7BBLOB")) {
        setStoreTypeCode(0x000C);
      } else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
        setStoreTypeCode(0x000D);
      } else if (value.equalsIgnoreCase("PPKFILE")) {
        setStoreTypeCode(0x000E);
      } else if (value.equalsIgnoreCase("PPKBLOB")) {
        setStoreTypeCode(0x000F);
      } else if (value.equalsIgnoreCase("XMLFILE")) {
        setStoreTypeCode(0x0010);
      } else if (value.equalsIgnoreCase("XMLBLOB")) {
        setStoreTypeCode(0x0011);
      } else if (value.equalsIgnoreCase("JWKFILE")) {
        setStoreTypeCode(0x0012);
      } else if (value.equalsIgnoreCase("JWKBLOB")) {
        setStoreTypeCode(0x0013);
      } else if (value.equalsIgnoreCase("SECURITY_KEY")) {
        setStoreTypeCode(0x0014);
      } else if (value.equalsIgnoreCase("BCFKSFILE")) {
        setStoreTypeCode(0x0015);
      } else if (value.equalsIgnoreCase("BCFKSBLOB")) {
        setStoreTypeCode(0x0016);
      } else if (value.equalsIgnoreCase("PKCS11")) {
        setStoreTypeCode(0x0017);
      } else if (value.equalsIgnoreCase("AUTO")) {
        setStoreTypeCode(0x0063);
      } else {
        throw new InvalidArgumentException("The Enum string value '" + value + "' is invalid.");
      }
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setAlias(java.lang.String value) {
    try {
      this.engine.getCredentials().setAlias(value);
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Forwards the index to the engine's setOption, the same call the constructor uses for its 0x02
   * default.
   */
  public void setIntOption(int index) {
    try {
      this.engine.setOption(index);
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Returns the engine's output bytes, which are the empty array set at construction until the
   * engine replaces them.
   */
  public byte[] getKeyBytes() {
    return this.engine.getOutputBytes();
  }

  /**
   * The text is encoded with the engine's charset at the time of this call, so the stored key
   * bytes depend on which charset is in effect then.
   */
  public void setSecret(java.lang.String value) {
    try {
      this.engine.setKeyData(ByteUtils.encode(value, this.engine.getCharset()));
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Looks up a setting by name through the engine's config call and returns its string result.
   */
  public java.lang.String readValue(java.lang.String section) {
    try {
      return this.engine.config(section);
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Runs the engine's apply step with whatever settings the earlier calls left in place.
   */
  public void commit() {
    try {
      this.engine.apply();
    } catch (InvalidArgumentException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Called by the engine; forwards the event only when a listener was given.
   */
  @Override
  public void onStatus(int eventID,
                       String text) {
    if (this.listener != null) {
      this.listener.statusChanged(eventID, text);
    }
  }

  @Override
  public void onProgress(long bytesComplete,
                         int percent) {
    if (this.listener != null) {
      this.listener.progressChanged(bytesComplete, percent);
    }
  }
}
