package VelviMex;

/**
 * The head of the chain the rows of a response go through, given to a reader with setFormat.
 */
public interface ResponseFormat extends RecordHandler
{
}
