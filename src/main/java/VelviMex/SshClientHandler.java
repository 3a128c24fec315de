package VelviMex;

/**
 * Listener of SshClientWrapper: the same events as SshClientEvents.
 */
public interface SshClientHandler extends SshClientEvents
{
}
