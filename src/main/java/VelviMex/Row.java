package VelviMex;

/**
 * One row of a connection's stored data; its users only pass it along.
 */
public class Row
{
}
