package VelviMex;

/**
 * The same template function base as {@link ValueFunction}.
 */
abstract class BaseEncoder extends ValueFunction
{
}
