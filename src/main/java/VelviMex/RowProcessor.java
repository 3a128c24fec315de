package VelviMex;

/**
 * A stage of the row chain of a read, as {@link BulkQueryHandler#createRowProcessor} wraps the
 * stages round each other; see {@link RequestHandler}.
 */
public interface RowProcessor extends RequestHandler
{
}
