package VelviMex;

/**
 * First member type of a {@link ResultPair}.
 */
class FirstValue
{
}
