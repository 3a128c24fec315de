/*
 * Exposes three boolean client switches and a message formatter, each a one-line pass to the
 * inherited setting and config calls.
 */
package VelviMex;

/**
 * Client settings behind ForwardingListener, answered as properties.
 */
class SftpClientConfig extends ComponentBase
{
  public SftpClientConfig(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setEnabled(boolean value) throws InvalidArgumentException
  {
    setting("Enabled", value);
  }

  public void setAutoConnect(boolean value) throws InvalidArgumentException
  {
    setting("AutoConnect", value);
  }

  public void setKeepAlive(boolean value) throws InvalidArgumentException
  {
    setting("KeepAlive", value);
  }

  /**
   * Returns whatever the inherited config call gives for the text.
   */
  public String formatMessage(String text) throws InvalidArgumentException
  {
    return config(text);
  }
}
