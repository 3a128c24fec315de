package VelviMex;

/**
 * The data session of a connection (temporary tables and their rows); its users only pass it along.
 */
public interface DataSession
{
}
