package VelviMex;

/**
 * A provider connection that is an engine session.
 */
public interface Session extends ProviderConnection
{
}
