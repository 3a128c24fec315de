package VelviMex;

/**
 * Per-query execution state: the connection, cursor position, request and response, session and
 * options.
 */
public interface QueryContext3 extends Executable 
{
	Connection2 getConnection();
	String getCursor();
	
	int getPosition();
	void setPosition(int position);
	boolean isDone();
	
	QueryRequest getRequest();
	void setRequest(QueryRequest request);
	
	BatchInfo getResponse();
	void setResponse(BatchInfo batchInfo);
	
	@Override
	void run() throws Exception;

	void setParameter(String name, String value);

	/**
	 * The session is shared across the execution chain and carries flags such as
	 * ForceClientSideCount.
	 */
	ChainContext getSession();

	/** The shared chain state; the same map as {@link #getSession()}. */
	default ChainContext getProperties()
	{
		return getSession();
	}

	/** Gives the statement the context runs. */
	QueryHandle getHandle();
	
	QueryOptions getOptions();
	void setOptions(QueryOptions options);
}
