package VelviMex;

/**
 * An open handle on a connection's storage; its users only pass it along.
 */
public interface StorageHandle
{
}
