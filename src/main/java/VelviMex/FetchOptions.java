package VelviMex;

/**
 * Options of one fetch from a connection's iterator; its users only pass them along.
 */
public class FetchOptions
{
}
