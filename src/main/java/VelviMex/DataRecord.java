package VelviMex;

import java.util.Vector;

/**
 * One result row of an operation as its handlers see it: the row's values, the name of the row set
 * it belongs to, and the rows of a nested row set it carries.
 */
public class DataRecord
{
	private final ValueMap values;
	private String name;
	private Vector rows = new Vector();
	private boolean complete;

	public DataRecord(ValueMap values)
	{
		this.values = values;
	}

	public ValueMap getValues()
	{
		return values;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Vector getRows()
	{
		return rows;
	}

	public void setRows(Vector rows)
	{
		// null is replaced by an empty vector, so getRows never returns null.
		this.rows = rows == null ? new Vector() : rows;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	/** The index-th value of the field (fields are matched without regard to case), or null. */
	public String getString(String field, int index) throws OperationException
	{
		try
		{
			// The first key equal to field, ignoring case, decides the result; an index past its
			// values gives null rather than an error.
			for (String key : values.getKeys())
				if (key.equalsIgnoreCase(field))
					return index < values.size(key) ? values.getAt(key, index) : null;
			return null;
		}
		catch (ProtocolException e)
		{
			throw new OperationException(e.getCode(), e.getMessage(), e);
		}
	}

	/** Clears the field's values; "*" clears every field. */
	public void removeField(String field) throws OperationException
	{
		try
		{
			// "*" must match exactly; every key that matches is cleared, and the keys stay with no
			// values.
			for (String key : values.getKeys())
				if ("*".equals(field) || key.equalsIgnoreCase(field))
					values.clear(key);
		}
		catch (ProtocolException e)
		{
			throw new OperationException(e.getCode(), e.getMessage(), e);
		}
	}
}
