/*
 * Wraps a ClientComponent that reports its events through this object, and passes each event on to
 * a listener when one was given. The constructor fills the component with empty or zero defaults
 * while its initializing flag is raised. translate exposes the component's config call and turns
 * its failure into an unchecked exception.
 */
package VelviMex;

/**
 * Owns a client component and forwards its events to an optional listener.
 */
public class ClientEventForwarder
	implements ClientEvents 
{
	private ClientComponent client = null;
	private ClientListener listener = null;

	
	public ClientEventForwarder()
	{
		this(null);
	}
	
	
	public ClientEventForwarder(ClientListener l)
	{
		this(l, null);
	}
	
	
	/**
	 * ref, or this forwarder when ref is null, is passed as the component's second argument.
	 */
	public ClientEventForwarder(ClientListener l, Object ref)
	{
		listener = l;
		try
		{
			client = new ClientComponent(this, ref == null ? this : ref);
			// The flag stays raised while the default setters run and is lowered afterwards
			// whether or not a setter threw; a throwing setter skips the defaults after it.
			client.initializing = true;
	        client.setActive(false);
	        client.setHost("");
	        client.setUser("");
	        client.setPassword("");
	        client.setPath("");
	        client.setEncoding("");
	        client.setAccount("");
	        client.setCommand("");
	        client.setPort(0);
	        client.setLocalHost("");
	        client.setLocalPort(0);
	        client.setData(new byte[0]);
	        client.setLocalFile("");
	        client.setRemoteFile("");
	        client.setTimeout(0);
		}
		catch (InvalidArgumentException e)
		{
		}
		client.initializing = false;
	}

	public String translate(String text){
			try
            {
                // A config failure surfaces as WrappedRuntimeException, so callers need not
                // declare InvalidArgumentException.
                return client.config(text);
            }
            catch (InvalidArgumentException e)
            {
                throw new WrappedRuntimeException(e);
            }
	}
	
	@Override
	public void onError(String message, String detail, int code)
    {
        // With no listener the event is dropped; every handler below follows the same rule.
        if (listener != null)
        {
            listener.onError(message, detail, code);
        }
    }

	@Override
	public void onStatus(int code, String text)
	{
		if (listener != null) listener.onStatus(code, text);
	}
	
	@Override
	public void onWarning(String message, String detail, int code)
	{
		if (listener != null) listener.onWarning(message, detail, code);
	}

	@Override
	public void onMessage(String name, String value)
	{
		if (listener != null) listener.onMessage(name, value);
	}

    @Override
	public void onLog(String name, String value)
    {
        if (listener != null)
        {
            listener.onLog(name, value);
        }
    }
}
