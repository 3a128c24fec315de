/*
 * Opens a ProviderConnection from four string arguments; failures surface as exceptions.
 */
package VelviMex;

public interface ConnectionFactory
{
    ProviderConnection open(final String p0, final String p1, final String p2, final String p3) throws Exception;
}
