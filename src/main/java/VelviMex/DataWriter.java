package VelviMex;

/**
 * A writer of a connection's stored data; its users only pass it along.
 */
public interface DataWriter
{
}
