package VelviMex;

/**
 * Listener of a {@link SqlClient}: the same events as {@link SqlEventHandler}.
 */
public interface SqlResultListener extends SqlEventHandler
{
}
