/*
 * Wraps a GisbSenderImpl in the same way as the other wrappers: the constructor builds the
 * implementation, passing itself as owner when none is given, and sets defaults while initializing
 * is raised. Public methods pass settings through and turn InvalidArgumentException into
 * WrappedRuntimeException, and each event handler forwards to the listener only when one was
 * supplied.
 */
package VelviMex;

public class GisbSender implements GisbSenderEvents 
{
	private GisbSenderImpl sender = null;
    /**
     * Listener that receives each forwarded event; when it is null, events are dropped.
     */
    private GisbSenderListener fireEvent = null;
	
    public GisbSender() 
	{
        this(null);
	}
    
	public GisbSender(GisbSenderListener eventProxy) 
	{
        this(eventProxy, null);
    }

    public GisbSender(GisbSenderListener eventProxy, Object owner) 
	{
        this.fireEvent = eventProxy;
        try 
		{
            this.sender = new GisbSenderImpl(this, owner == null ? this : owner);
			// Defaults include version "1.6", empty content and receipt content arrays, and a
			// fixed receipt type and receipt signature options string.
			this.sender.initializing = true;
			this.sender.setActive(false);
			this.sender.setSenderId("");
			this.sender.setReceiverId("");
			this.sender.setCompressed(false);
			this.sender.setVersion("1.6");
			this.sender.setUrl("");
			this.sender.setContent(new byte[0]);
			this.sender.setReceiptSignatureOptions("signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5");
			this.sender.setReceiptAddress("");
			this.sender.setReceiptType("gisb-acknowledgement-receipt");
			this.sender.setReceiptContent(new byte[0]);
			this.sender.setSigned(false);
			this.sender.setProxyType(0);
			this.sender.setLogDirectory("");
			this.sender.setTimeout(60);
			this.sender.setOtherHeaders("");
             this.sender.setDescription("IPWorks EDI GISBSender Component - www.nsoftware.com");
		} 
		catch(InvalidArgumentException e) { }
        // Runs after the try, so the flag is lowered even when a default setter threw and skipped
        // the rest.
        this.sender.initializing = false;
	}

    /**
     * Hands the string to setKeyStoreOptions through the one-argument KeyStoreOptions form.
     */
    public void addTrailer(String trailer) 
	{
        try 
		{		    
            this.sender.setKeyStoreOptions(new KeyStoreOptions(trailer));
		} 
		catch(InvalidArgumentException e) 
		{
            throw new WrappedRuntimeException(e);
		}
	}
    
    /**
     * Hands the four values to setKeyStoreOptions through the four-argument KeyStoreOptions form.
     */
    public void addHeader(int partnerId, String name, String type, String value) 
	{
        try 
		{		    
            this.sender.setKeyStoreOptions(new KeyStoreOptions(partnerId, name, type, value));
		} 
		catch(InvalidArgumentException e) 
		{
            throw new WrappedRuntimeException(e);
		}
	}

    /**
     * Returns the named config value from the implementation.
     */
    public String getHeader(String name) 
	{
        try 
		{		    
            return this.sender.config(name);
		} 
		catch(InvalidArgumentException e) 
		{
            throw new WrappedRuntimeException(e);
		}
	}

	@Override
	public void onNotification(int eventId, String eventMessage)
	{
        if (this.fireEvent != null)
            this.fireEvent.onNotification(eventId, eventMessage);
	}
	
	@Override
	public void onWarning(int warningId, String warningMessage)
	{
        if (this.fireEvent != null)
            this.fireEvent.onWarning(warningId, warningMessage);
	}

	@Override
	public void onError(int errorCode, String errorMessage)
	{
        if (this.fireEvent != null)
            this.fireEvent.onError(errorCode, errorMessage);
	}

	@Override
	public void onTrace(String trailer, String value)
	{
        if (this.fireEvent != null)
            this.fireEvent.onTrace(trailer, value);
	}

	@Override
	public void onData(String trailer, byte[] body)
	{
        if (this.fireEvent != null)
            this.fireEvent.onData(trailer, body);
	}

	@Override
	public void onRecord(byte[] serialNumber, String validFrom, String validTo, String headers, boolean[] errors)
	{
        if (this.fireEvent != null)
            this.fireEvent.onRecord(serialNumber, validFrom, validTo, headers, errors);
	}

	@Override
	public void onText(String authType)
	{
        if (this.fireEvent != null)
            this.fireEvent.onText(authType);
	}

	@Override
	public void onBlock(int size, long position, int uploadPos, byte[] status)
	{
        if (this.fireEvent != null)
            this.fireEvent.onBlock(size, position, uploadPos, status);
	}

}
