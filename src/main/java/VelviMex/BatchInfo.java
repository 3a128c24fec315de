package VelviMex;

/**
 * The parameters of one batch of a statement; its callers only pass it along.
 */
public class BatchInfo
{
}
