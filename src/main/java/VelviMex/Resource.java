package VelviMex;

/**
 * A named resource a connection opens; its users only pass it along.
 */
public interface Resource
{
}
