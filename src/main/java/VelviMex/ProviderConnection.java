package VelviMex;

/**
 * A connection that a ConnectionFactory opens.
 */
public interface ProviderConnection
{
}
