package VelviMex;

/**
 * A provider connection that carries the data connection whose settings opened it.
 */
public interface ConnectionHandle extends ProviderConnection
{
  public Object getDataConnection();
}
