package VelviMex;

/**
 * Second member type of a {@link ResultPair}.
 */
class SecondValue
{
}
