package VelviMex;

import java.net.Socket;

/**
 * One connection of an SftpServerConfig: the SFTP settings of the connection and what it
 * learned when the user signed in.
 */
public class SftpServerSession extends ServerSshSession
{
  final SftpServerConfig server;
  private String longName = "";
  private int dirListBufferSize = 100;
  private String errorMessage = "";
  private boolean restrictUserToHomeDir = true;
  private boolean resolveOwnerAndGroup = false;
  private int protocolVersion = 3;
  private String connectionCookie = "";
  private String userName = "";
  private String channelId = "";

  public SftpServerSession(SftpServerConfig server, Socket client, String connAlias)
  {
    super(client, connAlias);
    this.server = server;
  }

  public String getLongName() { return this.longName; }
  public void setLongName(String v) { this.longName = v; }
  public int getDirListBufferSize() { return this.dirListBufferSize; }
  public void setDirListBufferSize(int v) { this.dirListBufferSize = v; }
  public String getErrorMessage() { return this.errorMessage; }
  public void setErrorMessage(String v) { this.errorMessage = v; }
  public boolean isRestrictUserToHomeDir() { return this.restrictUserToHomeDir; }
  public void setRestrictUserToHomeDir(boolean v) { this.restrictUserToHomeDir = v; }
  public boolean isResolveOwnerAndGroup() { return this.resolveOwnerAndGroup; }
  public void setResolveOwnerAndGroup(boolean v) { this.resolveOwnerAndGroup = v; }
  public int getProtocolVersion() { return this.protocolVersion; }
  public void setProtocolVersion(int v) { this.protocolVersion = v; }
  public String getConnectionCookie() { return this.connectionCookie; }
  public void setConnectionCookie(String v) { this.connectionCookie = v; }
  public String getUserName() { return this.userName; }
  public void setUserName(String v) { this.userName = v; }
  public String getChannelId() { return this.channelId; }
  public void setChannelId(String v) { this.channelId = v; }
}
