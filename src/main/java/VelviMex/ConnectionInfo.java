/*
 * Holds the remote host and port of an accepted connection, fixed at construction and read back
 * through the two getters.
 */
package VelviMex;

/**
 * Where an accepted connection comes from.
 */
public class ConnectionInfo
{
  private final String remoteHost;
  private final int remotePort;

  public ConnectionInfo(String remoteHost, int remotePort)
  {
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
  }

  public String getRemoteHost()
  {
    return this.remoteHost;
  }

  public int getRemotePort()
  {
    return this.remotePort;
  }
}
