package VelviMex;

/**
 * The same template function base as {@link ValueFunction}.
 */
abstract class ArgumentFunction extends ValueFunction
{
}
