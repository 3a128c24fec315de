package VelviMex;

/**
 * A key column of a connection's stored rows; its users only pass it along.
 */
public class KeyColumn
{
}
