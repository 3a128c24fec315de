package VelviMex;

/**
 * The levels of {@link PushdownLevel} under another name.
 */
class Coverage extends PushdownLevel
{
}
