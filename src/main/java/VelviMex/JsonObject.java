package VelviMex;

import java.util.Arrays;

/**
 * A record of named values read from or written to JSON: the view that readers of a row use.
 * Names are matched without regard to case. {@link ValueMap} is the full record.
 */
public interface JsonObject
{
	/** The first value of the name, or "" when the record has none. */
	String get(String name) throws ProtocolException;

	/** The names of the record. */
	String[] getKeys();

	/** The first value of the name, or "" when the record has none. */
	default String getString(String name) throws ProtocolException
	{
		return get(name);
	}

	/** The number of values the name holds (0 or 1 for a plain record). */
	default int count(String name) throws ProtocolException
	{
		String value = get(name);
		return value == null || value.length() == 0 ? 0 : 1;
	}

	/** The names of the record, for iteration. */
	default Iterable<String> keys()
	{
		return Arrays.asList(getKeys());
	}

	/** The value of the name at the position (from 0); "" when it has none there. */
	default String getAt(String name, int index) throws ProtocolException
	{
		return index == 0 ? get(name) : "";
	}

	/** Same as {@link #count(String)}. */
	default int getValueCount(String name) throws ProtocolException
	{
		return count(name);
	}

	/** The names of the record. */
	default String[] getNames()
	{
		return getKeys();
	}

	/** Sets the value of the name; a plain record is read-only. */
	default void set(String name, String value) throws ProtocolException
	{
		throw new ProtocolException("record", "The record is read-only.");
	}

	/** Sets the value of the name at the position; a plain record is read-only. */
	default void setAt(String name, String value, int index) throws ProtocolException
	{
		throw new ProtocolException("record", "The record is read-only.");
	}
}
