package VelviMex;

/**
 * An iterator over a connection's stored rows (A) with their description (B); its users only pass
 * it along.
 */
public interface ResultIterator<A, B>
{
}
