package VelviMex;

/**
 * The description of the rows an iterator gives; its users only pass it along.
 */
public class RowInfo
{
}
