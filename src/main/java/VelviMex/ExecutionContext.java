package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The context of one operation: shared attributes ("connection", "query", "statement", ...), the
 * input values, the request record, and the output rows the operation pushes. Rows go to the
 * record handler when one is set, else they are kept in order. {@link OperationContext} is the
 * class that is made; the two names are one context.
 */
public abstract class ExecutionContext extends SessionContext
{
	/**
	 * Shared with the child contexts made by startProducer and runHandler, so an attribute set in
	 * one is seen by all.
	 */
	protected final Hashtable<String, Object> attributes;
	protected ValueMap inputs = new JsonRecord();
	protected JsonRecord record = new JsonRecord();
	protected ValueMap output = new JsonRecord();
	/**
	 * Gets rows only when no record handler is set, and the rows of child runs.
	 */
	protected final Vector<ValueMap> results = new Vector<ValueMap>();
	protected RecordHandler recordHandler;
	/**
	 * The header goes to the handler once, before its first row; it is reset whenever the handler
	 * changes.
	 */
	protected boolean headerSent;

	protected ExecutionContext()
	{
		this(new Hashtable<String, Object>());
	}

	protected ExecutionContext(Hashtable<String, Object> attributes)
	{
		this.attributes = attributes;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	/** Same as {@link #getAttribute(String)}. */
	public Object getProperty(String name)
	{
		return attributes.get(name);
	}

	public Object get(String name)
	{
		return attributes.get(name);
	}

	public Object getObject(String name)
	{
		return attributes.get(name);
	}

	/** Sets an attribute; a null value removes it. */
	public void set(String name, Object value)
	{
		// Hashtable rejects null values, so null stands for removal.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void put(String name, Object value)
	{
		set(name, value);
	}

	/** The input value of the name, else the attribute when it is text; null when neither is set. */
	public String getString(String name)
	{
		// The name is matched ignoring case, but the value is read under the key as stored.
		String[] keys = inputs.getKeys();
		for (String key : keys)
			if (key.equalsIgnoreCase(name))
				return getValue(key);
		// Non-text attributes are not turned into text; they give null.
		Object value = attributes.get(name);
		return value instanceof String ? (String) value : null;
	}

	/** The input value of the name ("" when it is not given). */
	public String getValue(String name)
	{
		try
		{
			return inputs.get(name);
		}
		catch (ProtocolException e)
		{
			// A missing name gives "" rather than an error, so "" can't be told apart from an
			// empty value.
			return "";
		}
	}

	public void setValue(String name, String value) throws ProtocolException
	{
		inputs.put(name, value);
	}

	public ValueMap getInputs()
	{
		return inputs;
	}

	public ValueMap getInput()
	{
		return inputs;
	}

	public ValueMap getInputMap()
	{
		return inputs;
	}

	public void setInputs(ValueMap inputs)
	{
		// Keeps inputs non-null, so readers need no null check.
		this.inputs = inputs == null ? new JsonRecord() : inputs;
	}

	/** The request record: inputs, connection values and error paths of the request. */
	public JsonRecord getRecord()
	{
		return record;
	}

	/** The request configuration (error paths, retry rules): the request record. */
	public ValueMap getConfig()
	{
		return record;
	}

	/** The output row being filled. */
	public ValueMap getOutputMap()
	{
		return output;
	}

	public ValueMap getValueMap()
	{
		return output;
	}

	public void setOutput(String name, String value) throws ProtocolException
	{
		output.put(name, value);
	}

	/** The output row being filled; it stays the same row across {@link #emitRow()}. */
	public ValueMap getRow()
	{
		return output;
	}

	/** Ends the row chain for the output row: it is written to the operation's results as it is. */
	public void finish() throws ProtocolException
	{
		JsonRecord row = new JsonRecord();
		// A copy is stored, because output keeps being filled after finish.
		row.copyFrom(output);
		results.add(row);
	}

	/** A new empty row of the kind the operation fills. */
	public ValueMap createRow()
	{
		return new JsonRecord();
	}

	/** Hands on a copy of the output row and keeps filling the same row. */
	public void emitRow() throws ProtocolException
	{
		// The copy is what gets pushed, and pushOutput replaces output, so the original row is put
		// back afterwards and keeps its values.
		ValueMap row = output;
		output = new JsonRecord();
		output.copyFrom(row);
		pushOutput();
		output = row;
	}

	/** Sets a variable of the operation (an input value, e.g. "@affectedrows"). */
	public void setVariable(String name, String value) throws ProtocolException
	{
		setValue(name, value);
	}

	/** The rows pushed so far (when no record handler takes them). */
	public Vector<ValueMap> getResults()
	{
		return results;
	}

	/** The last row pushed (the one that carries the paging values), or an empty record. */
	public ValueMap getResult()
	{
		// A new empty record each time; writing into it changes nothing here.
		return results.isEmpty() ? new JsonRecord() : results.lastElement();
	}

	public void setRecordHandler(RecordHandler handler)
	{
		this.recordHandler = handler;
		this.headerSent = false;
	}

	/** Hands the output row on and starts a new one (or empties the same one when it is set to clear on push). */
	public void pushOutput() throws ProtocolException
	{
		// A clear-on-push row is handed on as a copy, then keeps its object with every key
		// cleared.
		if (output.isClearOnPush())
		{
			emitRow();
			for (String key : output.getKeys())
				output.clear(key);
			return;
		}
		if (recordHandler != null)
		{
			// The header is built from this context just before the first record, never again for
			// the same handler.
			if (!headerSent)
			{
				headerSent = true;
				recordHandler.handleHeader(new QueryContext2(this));
			}
			recordHandler.handleRecord((OperationContext) this);
		}
		else
			results.add(output);
		// A new row, so that the row just stored or handled is not changed by later writes.
		output = new JsonRecord();
	}

	/** The input values the operation was started with. */
	public ValueMap getRawInput()
	{
		return inputs;
	}

	/**
	 * Makes a producer that runs the operation on a worker thread, in a context of its own that
	 * shares these attributes, with the given inputs; the rows it pushes are read through a
	 * {@link RowIterator}.
	 */
	public RowProducer startProducer(MetadataLoader job, ValueMap input)
	{
		// Only the attributes are shared; the child has its own inputs, rows and output.
		OperationContext child = new OperationContext(attributes);
		child.setInputs(input);
		return new RowProducer(job, child);
	}

	/**
	 * Runs an operation in a context of its own that shares these attributes, with the given
	 * inputs; the rows it pushes are added to this context's output.
	 */
	public void runHandler(MetadataLoader loader, ValueMap params) throws ProtocolException
	{
		OperationContext child = new OperationContext(attributes);
		child.setInputs(params);
		// The child writes to the same handler and knows whether the header was already sent, so
		// the header goes out only once in all.
		child.recordHandler = recordHandler;
		child.headerSent = headerSent;
		try
		{
			loader.execute((ExecutionContext) child);
		}
		catch (ProtocolException e)
		{
			// Caught first, so a protocol exception passes through without being wrapped.
			throw e;
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
		finally
		{
			// Runs even when the child fails: the header state and the rows pushed so far still
			// come back here.
			headerSent = child.headerSent;
			results.addAll(child.results);
		}
	}
}
