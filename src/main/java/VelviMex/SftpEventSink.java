package VelviMex;

/**
 * Listener of SftpSession: the same events as SftpListener.
 */
public interface SftpEventSink extends SftpListener
{
}
