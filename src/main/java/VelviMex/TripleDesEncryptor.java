package VelviMex;

/** 
* Wraps a cipher configured for 3DES and forwards its events to an 
* optional handler. 
*/
public class TripleDesEncryptor implements CipherEventListener 
{
	private TripleDesCipher encryptor = null;
	private CipherHandler handler = null;

	/** 
	* Constructs a new TripleDesEncryptor object. 
	*/
	public TripleDesEncryptor()
	{
		this(null);
	}

	/** 
	* Constructs a new TripleDesEncryptor object. 
	* 	@param handler A class or object that has methods to handle callback 
	* events. Can be null, if no event handlers are required. 
	* @see #TripleDesEncryptor(CipherHandler, Object) 
	*/
	public TripleDesEncryptor(CipherHandler handler)
	{
		this(handler, null);
	}

	/** 
	* Constructs a new TripleDesEncryptor object. Once created, the default property 
	* values are set. 
	* 	@param handler A class or object that has methods to handle callback 
	* events. Can be null, if no event handlers are required. 
	* 	@param context The application object to associate with this object. 
	* Can be null. 
	*/
	public TripleDesEncryptor(CipherHandler handler, Object context)
	{
		try
		{
			this.handler = handler;
			// Without a context, this object itself is handed to the cipher.
			if (context == null)
				context = this;
			// The cipher reports events back to this object, which passes them to the handler when
			// one is set.
			this.encryptor = new TripleDesCipher(this, context);
			// Defaults are set while initializing is true; the flag is cleared after the try
			// block, even if a setter throws.
			this.encryptor.initializing = true;
			this.encryptor.setEnabled(false);
			this.encryptor.setUseIv(true);
			this.encryptor.setAlgorithm("3DES");
			this.encryptor.setPadded(true);
			this.encryptor.setStreaming(false);
			this.encryptor.setAuthenticated(false);
			this.encryptor.setKeyLabel("");
			this.encryptor.setIv(new byte[0]);
			this.encryptor.setSalt("");
			this.encryptor.setEncoding("");
			this.encryptor.setStrict(true);
			this.encryptor.setDigest("SHA256");
			this.encryptor.setLegacy(false);
			this.encryptor.setCompact(false);
		}
		catch (InvalidArgumentException e)
		{
		}
		this.encryptor.initializing = false;
	}

	//Action methods

	/** 
	* Decrypts the encrypted string. 
	* 	@param inputString The string to decrypt. 
	* @return The decrypted string. 
	*/
	public String decrypt(String inputString)
	{
		try
		{
			return  this.encryptor.decryptText(inputString);
		}
		catch (InvalidArgumentException e)
		{
			// The checked InvalidArgumentException is rethrown unchecked.
			throw new WrappedRuntimeException(e);
		}
	}

	//CipherEventListener

	@Override
	public void onStatus(int errorCode, String message)
	{
		if (handler != null)
			handler.onStatus(errorCode, message);
	}

	@Override
	public void onSecret(String key, String keyType, String subjectName, String password)
	{
		// Key material and passwords are passed only to the handler; this object keeps none of
		// them.
		if (handler != null)
			handler.onSecret(key, keyType,
					subjectName, password);
	}

	@Override
	public void onKeyMaterial(String name, String key, String iv, byte[] salt)
	{
		if (handler != null)
			handler.onKeyMaterial(name, key, iv, salt);
	}

}
