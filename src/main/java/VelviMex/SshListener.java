package VelviMex;

/**
 * Listener of SshSession and SshSessionAdapter: the events of both kinds of SSH client.
 */
public interface SshListener extends SshEventListener, SshEvents
{
}
