package VelviMex;

/** 
* Decodes text through a parser component and forwards the parser's 
* events to an optional listener. 
*/
public class ParserHandler implements ParserEvents 
{
	private TextParser parser = null;
	private ParserListener listener = null;

	/** 
	* Creates a new ParserHandler object. 
	*/
	public ParserHandler()
	{
		this(null);
	}

	/** 
	* Creates a new ParserHandler object. 
	* 	@param listener A listener class or object that has callback methods to process 
	* the parsed data. Can be null, if no event processing is required. 
	* @see #ParserHandler(ParserListener, Object) 
	*/
	public ParserHandler(ParserListener listener)
	{
		this(listener, null);
	}

	/** 
	* Creates a new ParserHandler object. Once created, the default property values 
	* are set. 
	* 	@param listener A listener class or object that has callback methods to process 
	* the parsed data. Can be null, if no event processing is required. 
	* 	@param context The application context object to associate with the object. 
	*/
	public ParserHandler(ParserListener listener, Object context)
	{
		try
		{
			this.listener = listener;
			// Without a context, this object itself is passed to the parser as its context.
			if (context == null)
				context = this;
			this.parser = new TextParser(this, context);
			// The initializing flag is cleared after the try block, even when a setter throws.
			this.parser.initializing = true;
			this.parser.setEnabled(false);
			this.parser.setSkipEmpty(false);
		}
		catch (InvalidArgumentException e)
		{
		}
		this.parser.initializing = false;
	}

	/** 
	* Decodes a string of previously-encoded text. 
	* 	@param text The string to decode. 
	* 	@return The decoded string. 
	*/
	public String decode(String text)
	{
		try
		{
			return this.parser.decodeText(text);
		}
		catch (InvalidArgumentException e)
		{
			// The checked InvalidArgumentException is rethrown unchecked.
			throw new WrappedRuntimeException(e);
		}
	}

	//ParserEvents

	@Override
	public void onText(int level, String text)
	{
		if (listener != null)
			listener.onText(level, text);
	}

	@Override
	public void onRecord(long recordOffset, int recordType, int level, boolean[] skip)
	{
		// Forwarded only when a listener is set; the skip array is shared, so values the listener
		// sets reach the parser.
		if (listener != null)
			listener.onRecord(recordOffset, recordType, level, skip);
	}

	@Override
	public void onEnd(String uri)
	{
		if (listener != null)
			listener.onEnd(uri);
	}

}
