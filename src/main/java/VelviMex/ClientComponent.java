/*
 * Each setter passes one fixed property name and its value to the inherited setting method, so
 * these name strings are the keys the values are stored under. The setters do no checking
 * themselves, so any InvalidArgumentException comes from setting.
 */
package VelviMex;

/**
 * Remote command and file client behind ClientEventForwarder: keeps its settings and answers them
 * as properties. Its wire protocol is not known from the code, so it opens no connection.
 */
class ClientComponent extends ComponentBase
{
  /**
   * The events and owner objects go to ComponentBase unchanged.
   */
  public ClientComponent(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setActive(boolean value) throws InvalidArgumentException
  {
    setting("Active", value);
  }

  public void setHost(String value) throws InvalidArgumentException
  {
    setting("Host", value);
  }

  public void setUser(String value) throws InvalidArgumentException
  {
    setting("User", value);
  }

  public void setPassword(String value) throws InvalidArgumentException
  {
    setting("Password", value);
  }

  public void setPath(String value) throws InvalidArgumentException
  {
    setting("Path", value);
  }

  public void setEncoding(String value) throws InvalidArgumentException
  {
    setting("Encoding", value);
  }

  public void setAccount(String value) throws InvalidArgumentException
  {
    setting("Account", value);
  }

  public void setCommand(String value) throws InvalidArgumentException
  {
    setting("Command", value);
  }

  /**
   * No range check is done here, so a port outside 0 to 65535 reaches setting as given.
   */
  public void setPort(int value) throws InvalidArgumentException
  {
    setting("Port", value);
  }

  public void setLocalHost(String value) throws InvalidArgumentException
  {
    setting("LocalHost", value);
  }

  public void setLocalPort(int value) throws InvalidArgumentException
  {
    setting("LocalPort", value);
  }

  public void setLocalFile(String value) throws InvalidArgumentException
  {
    setting("LocalFile", value);
  }

  public void setRemoteFile(String value) throws InvalidArgumentException
  {
    setting("RemoteFile", value);
  }

  public void setTimeout(int value) throws InvalidArgumentException
  {
    setting("Timeout", value);
  }

  /**
   * ISO-8859-1 maps each byte to the char of the same value from 0 to 255, so bytes {0x00, 0xFF}
   * become a two-char string that this charset turns back into the same bytes. A null array throws
   * NullPointerException before setting is reached.
   */
  public void setData(byte[] data) throws InvalidArgumentException
  {
    setting("Data", new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
  }
}
