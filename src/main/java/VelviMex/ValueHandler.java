package VelviMex;

/**
 * Handles the values of one SQL type code; {@link HandlerFactory} picks the implementation.
 */
interface ValueHandler
{
}
