package VelviMex;

/** 
* Writes text and records through a writer component and forwards the 
* writer's events to an optional handler. 
*/
public class EventWriter implements EventHandler 
{
	/**
	 * Set once in the constructor and used by every publish and encode call.
	 */
	private WriterCore writer = null;
	private EventHandler listener = null;

	/** 
	* Constructs a new EventWriter object. 
	*/
	public EventWriter()
	{
		this(null);
	}

	/** 
	* Constructs a new EventWriter object. 
	* 	@param listener The listener to use for receiving events. Can be null. 
	* @see #EventWriter(EventHandler, Object) 
	*/
	public EventWriter(EventHandler listener)
	{
		this(listener, null);
	}

	/** 
	* Constructs a new EventWriter object. Once created, the default property 
	* values are set. 
	* 	@param listener The listener to use for receiving events. Can be null. 
	* 	@param context The application object to associate with this object. 
	* Can be null. 
	*/
	public EventWriter(EventHandler listener, Object context)
	{
		try
		{
			this.listener = listener;
			// Without a context, this object itself is passed to the writer as its context.
			if (context == null)
				context = this;
			// The writer gets this object as its event handler, so its events arrive at the on
			// methods below.
			this.writer = new WriterCore(this, context);
			// Defaults are applied while initializing is set; the flag is cleared after the try
			// block, even when a setter throws.
			this.writer.initializing = true;
			this.writer.setEnabled(false);
			this.writer.setMode(0);
			this.writer.setPrefix("");
			this.writer.setIndent(0);
			this.writer.setLevel(0);
			this.writer.setPretty(true);
			this.writer.setVersion(2);
			this.writer.setFlags(0);
			this.writer.setDepth(0);
			this.writer.setNamespace("");
			this.writer.setEncoding("");
			this.writer.setWidth(0);
			this.writer.setLimit(3);
			this.writer.setTimeout(60);
		}
		catch (InvalidArgumentException e)
		{
		}
		this.writer.initializing = false;
	}

	/** 
	* Publishes a string of text. 
	* 	@param text The text string to publish. 
	*/
	public void writeText(String text)
	{
		try
		{
			this.writer.write(new KeyStoreOptions(text));
		}
		catch (InvalidArgumentException e)
		{
			// The checked InvalidArgumentException is rethrown unchecked so callers need no throws
			// clause; the other action methods do the same.
			throw new WrappedRuntimeException(e);
		}
	}

	/** 
	* Publishes a single record. 
	* 	@param type The record type. 
	* 	@param name The identifier for the record. 
	* 	@param value The data value for the record. 
	* 	@param subtype Optional field. 
	*/
	public void writeRecord(int type, String name, String value, String subtype)
	{
		try
		{
			this.writer.write(new KeyStoreOptions(type, name, value, subtype));
		}
		catch (InvalidArgumentException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/** 
	* Encodes a string of text. 
	* 	@param text The string to encode. 
	* 	@return The encoded string. 
	*/
	public String encodeText(String text)
	{
		try
		{
			return this.writer.encode(text);
		}
		catch (InvalidArgumentException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	//EventSink

	@Override
	public void onEntry(String name, String value, String data, int level, String type)
	{
		// Every callback is forwarded only when a listener was given; otherwise the event is
		// dropped.
		if (listener != null)
			listener.onEntry(name, value, data, level, type);
	}

	@Override
	public void onText(int level, String text)
	{
		if (listener != null)
			listener.onText(level, text);
	}

	@Override
	public void onAttribute(String name, int level, String value)
	{
		if (listener != null)
			listener.onAttribute(name, level, value);
	}

	@Override
	public void onComment(int level, String text)
	{
		if (listener != null)
			listener.onComment(level, text);
	}

	@Override
	public void onProcessingInstruction(int level, String text)
	{
		if (listener != null)
			listener.onProcessingInstruction(level, text);
	}

	@Override
	public void onBinary(int level, String name, int type, String value, String data, byte[] raw)
	{
		if (listener != null)
			listener.onBinary(level, name, type, value, data,
					raw);
	}

	@Override
	public void onNamespace(String prefix, String uri, String schemaName)
	{
		if (listener != null)
			listener.onNamespace(prefix, uri, schemaName);
	}

	@Override
	public void onField(int level, String name, String value)
	{
		if (listener != null)
			listener.onField(level, name, value);
	}

	@Override
	public void onRef(int level, String name, int type, String value)
	{
		if (listener != null)
			listener.onRef(level, name, type, value);
	}

	@Override
	public void onRefEnd(int level, String name, int type, String value)
	{
		if (listener != null)
			listener.onRefEnd(level, name, type, value);
	}

	@Override
	public void onRecord(int xmlOperation, String xml, int options, String recordText,
			boolean[] success)
	{
		// The success array is the same object the writer passed, so values the listener stores in
		// it reach the writer.
		if (listener != null)
			listener.onRecord(xmlOperation, xml,
					options, recordText, success);
	}

	@Override
	public void onWarning(int level, String message)
	{
		if (listener != null)
			listener.onWarning(level, message);
	}

	@Override
	public void onError(int level, String message)
	{
		if (listener != null)
			listener.onError(level, message);
	}

	@Override
	public void onBytes(byte[] buffer, String url, String path, String encoding,
			boolean[] success)
	{
		if (listener != null)
			listener.onBytes(buffer, url, path,
					encoding, success);
	}

	@Override
	public void onEnd(String uri)
	{
		if (listener != null)
			listener.onEnd(uri);
	}

	@Override
	public void onDeclaration(String name, String value, String version, String encoding,
			String uri)
	{
		if (listener != null)
			listener.onDeclaration(name, value, version,
					encoding, uri);
	}

}
