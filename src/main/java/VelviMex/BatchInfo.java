package VelviMex;

/**
 * The parameters of one batch of a statement; its callers only pass it along.
 */
public class BatchInfo implements Iterable<ParameterInfo>
{
	/**
	 * Parameters are kept in the order they are added, and the iterator returns them in that
	 * order.
	 */
	private final java.util.Vector<ParameterInfo> parameters = new java.util.Vector<ParameterInfo>();

	public void add(ParameterInfo parameter)
	{
		parameters.add(parameter);
	}

	public java.util.Iterator<ParameterInfo> iterator()
	{
		return parameters.iterator();
	}
}
