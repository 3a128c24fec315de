package VelviMex;

/**
 * The same value conversions as {@link ValueFormatter}.
 */
class NumberConverter extends ValueFormatter
{
}
