package VelviMex;

/**
 * A row sink given to a reader with setOptions: it takes the rows the reader reads.
 */
public interface ReaderOptions extends ResponseStream
{
}
