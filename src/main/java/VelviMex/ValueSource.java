package VelviMex;

/**
 * A source of values registered with a listener; its users only pass it along.
 */
public interface ValueSource
{
}
