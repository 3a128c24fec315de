package VelviMex;

/**
 * Client component behind ClientAdapter: keeps its connection settings and certificate and answers
 * them as properties. Its wire protocol is not known from the code, so it opens no connection.
 */
class ClientEngine extends ComponentBase
{
  /**
   * Null until apply is called.
   */
  private KeyStoreOptions certificate = null;

  public ClientEngine(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setStrict(boolean value) throws InvalidArgumentException
  {
    setting("Strict", value);
  }

  public void setCharset(String value) throws InvalidArgumentException
  {
    setting("Charset", value);
  }

  public void setMode(int value) throws InvalidArgumentException
  {
    setting("Mode", value);
  }

  public void setHost(String value) throws InvalidArgumentException
  {
    setting("Host", value);
  }

  public void setSecure(boolean value) throws InvalidArgumentException
  {
    setting("Secure", value);
  }

  public void setPort(int value) throws InvalidArgumentException
  {
    setting("Port", value);
  }

  public void setTimeout(int value) throws InvalidArgumentException
  {
    setting("Timeout", value);
  }

  /** The certificate to present. */
  public void apply(KeyStoreOptions certificate) throws InvalidArgumentException
  {
    // Keeps the object given, not a copy, so later changes to it are seen here; passing null
    // clears the certificate.
    this.certificate = certificate;
  }

  public String lookup(String text) throws InvalidArgumentException
  {
    // Answers the named property through config.
    return config(text);
  }
}
