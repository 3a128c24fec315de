package VelviMex;

/**
 * Reads the answer of customerSegmentMembersQueryCreate (read from the JSON root): the rows go
 * on as they are read. No table of the shipped schema reads the members query back.
 */
public class SegmentMembersJobReader extends ResultPipeline
{
	public SegmentMembersJobReader(ExecutionContext context, ResponseStream next, boolean wait)
	{
		// Rows pass straight on to next.
		super(next);
	}
}
