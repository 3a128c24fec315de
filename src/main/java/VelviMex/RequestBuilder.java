package VelviMex;

import java.util.ArrayList;

/**
 * The response reader under the name the bulk classes use; see {@link JsonReaderBase}.
 */
public class RequestBuilder extends JsonReaderBase
{
	public RequestBuilder(ExecutionContext context)
	{
		super(context);
	}

	/** The rows go to the collector's pipeline. */
	public void setResultCollector(ResultCollector collector)
	{
		// The rows go straight into the collector's pipeline, replacing any set before.
		setPipeline(collector.getPipeline());
	}

	public void setRequiredPaths(ArrayList<String> paths)
	{
		setPaths(paths);
	}
}
