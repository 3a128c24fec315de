/*
 * Wraps an SshClient that reports its events through this adapter and relays each event to a
 * listener when one is set. The constructor loads connection defaults while the client's
 * initializing flag is raised. A setter that throws InvalidArgumentException ends the defaults
 * early but does not end construction, and the flag is lowered either way. translate exposes the
 * client's config call and turns its failure into an unchecked exception. An event that arrives
 * with no listener set is discarded.
 */
package VelviMex;

/**
 * Owns an SSH client component and forwards its events to an optional listener.
 */
public class SshSessionAdapter
	implements SshEvents 
{
	/**
	 * Created in the constructor and used by translate.
	 */
	private SshClient client = null;
	/**
	 * May be null; every event handler checks it before relaying.
	 */
	private SshListener listener = null;

	
	public SshSessionAdapter()
	{
		this(null);
	}
	
	
	public SshSessionAdapter(SshListener l)
	{
		this(l, null);
	}
	
	
	/**
	 * ref, or this adapter when ref is null, is passed as the client's second argument, with this
	 * adapter as the first.
	 */
	public SshSessionAdapter(SshListener l, Object ref)
	{
		listener = l;
		try
		{
			client = new SshClient(this, ref == null ? this : ref);
			client.initializing = true;
	        // Defaults are inactive, no host, user, password or key, auth mode 0, non-persistent,
	        // offset 0 and timeout 60.
	        client.setActive(false);
	        client.setHost("");
	        client.setAuthMode(0);
	        client.setPersistent(false);
	        client.setUser("");
	        // Protocol version 2 is set before the comma-separated compression and encryption
	        // preference lists, which go through the SshClientBase type along with an empty MAC
	        // list.
	        client.setProtocolVersion(2);
	        ((SshClientBase) client).setCompressionAlgorithms("none,zlib");
	        ((SshClientBase) client)
	                .setEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
	        ((SshClientBase) client).setMacAlgorithms("");
	        client.setPassword("");
	        // 22 is the standard SSH port.
	        client.setPort(22);
	        client.setPrivateKey("");
	        client.setOffset(0L);
	        client.setTimeout(60);
		}
		catch (InvalidArgumentException e)
		{
		}
		// Lowered whether or not a setter threw.
		client.initializing = false;
	}

	public String translate(String text){
			try
            {
                // A config error is rethrown wrapped in the unchecked WrappedRuntimeException.
                return client.config(text);
            }
            catch (InvalidArgumentException e)
            {
                throw new WrappedRuntimeException(e);
            }
	}
	
    @Override
	public void onError(int code, String description)
    {
        if (listener != null)
        {
            listener.onError(code, description);
        }
    }

    @Override
	public void onLog(String source, int level, String message)
    {
        if (listener != null)
        {
            listener.onLog(source, level, message);
        }
    }
    
    @Override
	public void onDirListing(String name, String longName, boolean isDirectory, long size, String modified, boolean isLink)
    {
        if (listener != null)
        {
            listener.onDirListing(name, longName, isDirectory, size, modified, isLink);
        }
    }
    
    @Override
	public void onDisconnected(int code, String description)
    {
        if (listener != null)
        {
            listener.onDisconnected(code, description);
        }
    }
    
    @Override
	public void onStatus(int code, String name, String value)
    {
        if (listener != null)
        {
            listener.onStatus(code, name, value);
        }
    }
    
    @Override
	public void onChannelRequest(int channel, String type, String name, String value)
    {
        if (listener != null)
        {
            listener.onChannelRequest(channel, type, name, value);
        }
    }
    
    @Override
	public void onChannelEvent(int channel, String name, String value)
    {
        if (listener != null)
        {
            listener.onChannelEvent(channel, name, value);
		}
    }
    
    /**
     * The prompts array is handed over as the same instance.
     */
    @Override
	public void onPrompt(String[] prompts)
    {
        if (listener != null)
        {
            listener.onPrompt(prompts);
		}
    }
    
    @Override
	public void onAuthRequest(String name, String instruction, String language, String[] prompts, boolean echo)
    {
        if (listener != null)
        {
            listener.onAuthRequest(name, instruction, language, prompts, echo);
		}
    }
    
    /**
     * accept is passed by reference, so anything the listener writes into it is seen by the caller
     * after this returns; with no listener the caller's values stay as they were.
     */
    @Override
	public void onServerAuthentication(byte[] hostKey, String fingerprint, String algorithm, String subject, String issuer, String status, boolean accept[])
    {
        if (listener != null)
        {
            listener.onServerAuthentication(hostKey, fingerprint, algorithm, subject, issuer, status, accept);
		}
    }
    
    @Override
	public void onCustomAuth(String text)
    {
        if (listener != null)
        {
            listener.onCustomAuth(text);
		}
    }
    
    @Override
	public void onTransferStatus(int code, String name, String value)
    {
        if (listener != null)
        {
            listener.onTransferStatus(code, name, value);
		}
    }
    
    /**
     * cancel works like accept in onServerAuthentication: the listener's writes reach the caller,
     * and with no listener the array is untouched.
     */
    @Override
	public void onTransfer(int direction, String localFile, String remoteFile, long bytesTransferred, int percentDone, byte[] data, boolean cancel[])
    {
        if (listener != null)
        {
            listener.onTransfer(direction, localFile, remoteFile, bytesTransferred, percentDone, data, cancel);
		}
    }  
}
