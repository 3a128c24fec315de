/*
 * Wraps a ClientEngine behind a smaller API and relays every ProtocolListener callback it receives
 * to an optional outer listener. The constructors chain down to one that builds the engine with
 * this adapter as its listener, and also as its signaler unless one is given, then applies a fixed
 * set of defaults. sendMessage and sendRecord wrap their arguments in KeyStoreOptions for the
 * engine's apply call, and query returns the engine's lookup result. Each of the three rethrows
 * InvalidArgumentException as WrappedRuntimeException, so callers need not catch it.
 */
package VelviMex;

public class ClientAdapter implements ProtocolListener
{
	private ClientEngine client = null;
	/**
	 * Outer listener that receives the forwarded callbacks; it may stay null, and then every
	 * callback is dropped.
	 */
	private ProtocolListener listener = null;
	
	//********************************************************************
	//	Constructors
	//********************************************************************

	public ClientAdapter()
	{
		this(null);
	}

	//********************************************************************
	
	public ClientAdapter(ProtocolListener listener)
	{
		this(listener, null);
	}

	//********************************************************************
	
	public ClientAdapter(ProtocolListener listener, Object signaler)
	{
		this.listener = listener;
		
		try
		{
			// The adapter stands in as signaler when none is passed, so the engine always receives
			// one.
			client = new ClientEngine(this, (signaler == null) ? this : signaler);

			// The default setters below run with initializing raised; it is lowered again after
			// they finish, or after one of them throws and the catch swallows it.
			client.initializing = true;
			client.setStrict(false);
			client.setCharset("");
			client.setMode(0);
			client.setHost("");
			client.setSecure(false);
			client.setPort(0);
			client.setTimeout(60);
		}
		catch(InvalidArgumentException ex)
		{
		}
		
		client.initializing = false;
	}

	//********************************************************************
	
	public void sendMessage(String message)
	{
		try
		{
			client.apply(new KeyStoreOptions(message));
		}
		catch (InvalidArgumentException e)
		{
			// Rethrown unchecked so sendMessage keeps a signature without checked exceptions; the
			// original exception is passed into the wrapper.
			throw new WrappedRuntimeException(e);
		}
	}

	//********************************************************************
	
	public void sendRecord(int code, String value1, String value2, String value3)
	{
		try
		{
			client.apply(new KeyStoreOptions(code, value1, value2, value3));
		}
		catch (InvalidArgumentException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}
	
	//********************************************************************
	
	public String query(String queryText)
	{
		try
		{
			// The lookup result is returned unchanged.
			return client.lookup(queryText);
		}
		catch (InvalidArgumentException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	//********************************************************************
	//	Listener callbacks, forwarded to the listener if there is one
	//********************************************************************
	
	@Override
	public void onCode(int executorId)
	{
		// Each callback below passes its arguments on unchanged and does nothing when no listener
		// was given.
		if (listener != null) listener.onCode(executorId);
	}

	//********************************************************************
	
	@Override
	public void onText(int executorId, String text2)
	{
		if (listener != null) listener.onText(executorId, text2);
	}

	//********************************************************************
	
	@Override
	public void onFlags(int releaseId, int operationId, boolean[] flags)
	{
		if (listener != null) listener.onFlags(releaseId, operationId, flags);
	}

	//********************************************************************
	
	@Override
	public void onPair(String accountId, String tag)
	{
		if (listener != null) listener.onPair(accountId, tag);
	}

	//********************************************************************
	
	@Override
	public void onTriple(int operationId, String accountId, String tag)
	{
		if (listener != null) listener.onTriple(operationId, accountId, tag);
	}

	//********************************************************************
	
	@Override
	public void onRange(int installId, long groupId, long userId, int status)
	{
		if (listener != null) listener.onRange(installId, groupId, userId, status);
	}

	//********************************************************************
	
	@Override
	public void onBlob(byte[] address, String storeId, String channelId, String tokenId, boolean[] scopes)
	{
		if (listener != null) listener.onBlob(address, storeId, channelId, tokenId, scopes);
	}

	//********************************************************************
	
	@Override
	public void onName(String installId)
	{
		if (listener != null) listener.onName(installId);
	}

	//********************************************************************

	@Override
	public void onSize(int signerId)
	{
		if (listener != null) listener.onSize(signerId);
	}

	//********************************************************************
	
	@Override
	public void onBytes(int chunkId, long tokenId, int size, byte[] rawMessage)
	{
		if (listener != null) listener.onBytes(chunkId, tokenId, size, rawMessage);
	}
}
