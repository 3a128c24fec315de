package VelviMex;

/**
 * A listener registered with a connection's engine-side state by name; its users only pass it along.
 */
public interface Listener
{
}
