package VelviMex;

import java.util.Hashtable;

/**
 * The context of one operation, under the name most callers use; see {@link ExecutionContext}.
 */
public class OperationContext extends ExecutionContext
{
	public OperationContext()
	{
		super();
	}

	public OperationContext(Hashtable<String, Object> attributes)
	{
		super(attributes);
	}

	/** The output row being filled. */
	public ValueMap getOutput()
	{
		// Returns the same row as getPayload.
		return output;
	}

	/** The row being filled, as the row handlers read and change it. */
	public ValueMap getPayload()
	{
		return output;
	}

	/** Makes the row the one being filled, to hand on a row that was held back. */
	public void setPayload(ValueMap row)
	{
		// Replaces the row, so later setField and flush calls act on the given row.
		output = row;
	}

	/** The row being filled (the request record the handlers check and complete). */
	public DataRecord getRequest()
	{
		// Unlike getResponse, no copy is made here.
		return new DataRecord(output);
	}

	/** A copy of the row being filled, to keep after it is pushed on. */
	public DataRecord getResponse() throws OperationException
	{
		// A copy, so later changes to the output row don't alter the returned record.
		JsonRecord copy = new JsonRecord();
		try
		{
			copy.copyFrom(output);
		}
		catch (ProtocolException e)
		{
			// Keeps the code and message of the ProtocolException.
			throw new OperationException(e.getCode(), e.getMessage(), e);
		}
		return new DataRecord(copy);
	}

	public void setField(String name, String value) throws OperationException
	{
		try
		{
			output.put(name, value);
		}
		catch (ProtocolException e)
		{
			throw new OperationException(e.getCode(), e.getMessage(), e);
		}
	}

	/** Writes (a copy of) the row being filled to the operation's results. */
	public void flush() throws OperationException
	{
		// Adds a copy, so the same row object can be filled and flushed again.
		results.add(getResponse().getValues());
	}

	/** A copy of the operation's input values (the parameters a sub-operation is run with). */
	public ValueMap getParams() throws OperationException
	{
		JsonRecord copy = new JsonRecord();
		try
		{
			copy.copyFrom(inputs);
		}
		catch (ProtocolException e)
		{
			throw new OperationException(e.getCode(), e.getMessage(), e);
		}
		return copy;
	}

	/** The option values set for the operation (attribute "options"); none by default. */
	public ValueMap getOptions()
	{
		Object options = get("options");
		// A missing or non-ValueMap attribute gives a new empty record each call, and changes to
		// it are not kept.
		return options instanceof ValueMap ? (ValueMap) options : new JsonRecord();
	}

	/**
	 * Runs the mutation in a context of its own that shares these attributes, with the given
	 * inputs; the rows it reads go to the executor, which writes the results afterwards.
	 */
	public void run(AbstractMutationOperation operation, ValueMap params, Executor executor, ValueMap record) throws ProtocolException
	{
		// The child has its own output row and inputs; only the attributes come from this context.
		OperationContext child = new OperationContext(attributes);
		child.setInputs(params);
		child.setRecordHandler(new RecordHandler()
		{
			public void handleHeader(QueryContext2 info)
			{
			}

			// The header is ignored. Each record's output map goes to the executor, and
			// BaseException is rethrown as ProtocolException.
			public void handleRecord(OperationContext info) throws ProtocolException
			{
				try
				{
					executor.addRow(info.getOutputMap());
				}
				catch (BaseException e)
				{
					throw ExceptionFactory.wrap(e);
				}
			}
		});
		operation.start(child);
	}
}
