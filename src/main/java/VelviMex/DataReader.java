package VelviMex;

/**
 * A reader of a connection's stored data; its users only pass it along.
 */
public interface DataReader
{
}
