package VelviMex;

/**
 * A service held in {@link ServiceRegistry}; no member of it is called.
 */
interface Encoder
{
}
