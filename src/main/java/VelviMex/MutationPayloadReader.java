package VelviMex;

/**
 * Reads the answer of a mutation whose payload is the result row itself: each row goes on as it
 * is read. No mutation of the shipped tables answers that way.
 */
public class MutationPayloadReader extends ResultPipeline
{
	/**
	 * Empty; no query is listed.
	 */
	public static final String[] ALLOWED_QUERIES = new String[0];

	public MutationPayloadReader(ExecutionContext context, ResponseStream next)
	{
		super(next);
	}
}
