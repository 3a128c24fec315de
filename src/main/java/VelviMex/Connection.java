package VelviMex;

/**
 * The engine's connection (see {@link Connection2}).
 */
interface Connection extends Connection2
{
}
