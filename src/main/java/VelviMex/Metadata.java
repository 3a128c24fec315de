package VelviMex;

/**
 * The metadata of a connection's engine-side state; its users only pass it along.
 */
public interface Metadata
{
}
