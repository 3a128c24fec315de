/*
 * Wraps a CryptoImpl: the constructor creates it and fills in default settings, the config methods
 * pass settings through to it, and each event handler forwards to the listener given at
 * construction when there is one. InvalidArgumentException is rethrown as WrappedRuntimeException
 * by the public methods but swallowed during the constructor's default setup.
 */
package VelviMex;

public class CryptoWrapper implements CryptoEvents  
{
	/**
	 * Created by the constructor and used by every setter and getter below.
	 */
	private CryptoImpl os = null;
	private CryptoListener cryptoWrapperEventProxy = null;

	public CryptoWrapper() 
	{
        this(null);
    }
    
	public CryptoWrapper(CryptoListener eventProxy) 
	{
        this(eventProxy, null);
    }

	/**
	 * With no owner the wrapper passes itself, so the implementation gets a non-null owner.
	 */
	public CryptoWrapper(CryptoListener eventProxy, Object owner) 
	{
        this.cryptoWrapperEventProxy = eventProxy;
        try 
		{
            this.os = new CryptoImpl(this, owner == null ? this : owner);
			// The flag is raised only while the defaults below are set and lowered after the try,
			// so it is cleared even if a setter throws and the remaining defaults are skipped.
			this.os.initializing = true;
			this.os.setActive(false);
			this.os.setEncoding(0);
			this.os.setInputFile("");
			this.os.setOutputFile("");
			this.os.setInputMessage("");
			this.os.setEncryptionAlgorithm("3DES");
			this.os.setRecipientAddress("");
			this.os.setKeySize(0);
			this.os.setOverwrite(true);
			this.os.setDetachedSignature(false);
			this.os.setSignerName("");
			this.os.setMessageId("");
			this.os.setSignatureFormat(0);
			this.os.setOutputMessage("");
			this.os.setKeyPassword("");
			this.os.setUserId("");
			this.os.setComment("");
			this.os.setCompressionLevel(0);
			this.os.setSignatureHashAlgorithm("SHA256");
			this.os.setProxyType(0);
			this.os.setProtocolVersion(3);
			this.os.setLogFile("");
			this.os.setTimeout(60);
		} 
		catch(InvalidArgumentException e) { }
        this.os.initializing = false;
    }

	/**
	 * setKey and addEntry both go through setKeyStoreOptions, one with a single string and one
	 * with four values.
	 */
	public void setKey(String key) 
	{
        try 
		{		    
            this.os.setKeyStoreOptions(new KeyStoreOptions(key));
        } 
		catch(InvalidArgumentException e) 
		{
            throw new WrappedRuntimeException(e);
        }
    }

	public void addEntry(int tLSVersion, String authorization, String certificate, String entry) 
	{
        try 
		{		    
            this.os.setKeyStoreOptions(new KeyStoreOptions(tLSVersion, authorization, certificate, entry));
        } 
		catch(InvalidArgumentException e) 
		{
            throw new WrappedRuntimeException(e);
        }
    }

	public String getValue(String name) 
	{
        try 
		{		    
            // Reads a named setting from the implementation's config.
            return this.os.config(name);
        } 
		catch(InvalidArgumentException e) 
		{
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public void onAttribute(String type, int code, String value)
	{
        // With no listener the event is dropped; every handler below follows the same pattern.
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onAttribute(type, code, value);
	}

    @Override
    public void onCount(int count)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onCount(count);
	}

    @Override
    public void onWarning(int warningId, String warningMessage)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onWarning(warningId, warningMessage);
	}

    @Override
    public void onMessage(String text)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onMessage(text);
	}

    @Override
    public void onText(String text)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onText(text);
	}

    @Override
    public void onError(int errorCode, String errorMessage)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onError(errorCode, errorMessage);
	}

    @Override
    public void onRecord(byte[] serialNumber, String validFrom, String validTo, String headers, boolean[] errors)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onRecord(serialNumber, validFrom, validTo, headers, errors);
	}

    @Override
    public void onProgress(int percentDone)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onProgress(percentDone);
	}

	@Override
	public void onBlock(int size, long position, int uploadPos, byte[] status)
	{
        if (this.cryptoWrapperEventProxy != null)
            this.cryptoWrapperEventProxy.onBlock(size, position, uploadPos, status);
	}

}
