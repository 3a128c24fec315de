package VelviMex;

import java.util.Hashtable;

/**
 * The context of one operation, under the name most callers use; see {@link ExecutionContext}.
 */
public class OperationContext extends ExecutionContext
{
	public OperationContext()
	{
		super();
	}

	public OperationContext(Hashtable<String, Object> attributes)
	{
		super(attributes);
	}
}
