package VelviMex;

/**
 * A storage location of a connection; its users only pass it along.
 */
public class Location
{
}
