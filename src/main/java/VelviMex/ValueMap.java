package VelviMex;

import java.util.HashMap;
import java.util.Vector;

/**
 * A record of multi-valued entries, names matched without regard to case. Each name holds a list
 * of values; the single-value methods use the first one.
 */
public interface ValueMap extends JsonObject
{
	/**
	 * The value at the index in the name's list of values.
	 */
	String getAt(String key, int index) throws ProtocolException;

	/** The number of values the name holds. */
	int size(String key) throws ProtocolException;

	/**
	 * The names that begin with the prefix.
	 */
	String[] listKeys(String prefix);

	void loadFrom(HashMap map) throws ProtocolException;

	void put(String key, String value) throws ProtocolException;

	/** The value lists, in the order of the names. */
	Vector values() throws ProtocolException;

	/** Replaces the value lists by position; the names are given by {@link #load(String[])}. */
	void loadValues(Vector values) throws ProtocolException;

	void putValues(String key, Vector values) throws ProtocolException;

	/** The first value of the entry at the position. */
	String getByIndex(int index) throws ProtocolException;

	/** Appends a value to the name's list. */
	void add(String key, String value) throws ProtocolException;

	/**
	 * Sets the value at the index in the name's list.
	 */
	void putAt(String key, String value, int index) throws ProtocolException;

	void clear(String key) throws ProtocolException;

	void copyFrom(ValueMap source) throws ProtocolException;

	HashMap toHashMap() throws ProtocolException;

	void setStrict(boolean strict);

	/**
	 * Marks the record as the inputs of a batch (several rows of a change); the record keeps its
	 * values as they are put either way.
	 */
	default void setValues(HashMap values) throws ProtocolException
	{
		// Every present name is cleared before the map is loaded.
		for (String key : getKeys())
			clear(key);
		loadFrom(values);
	}

	/** A record holds no nested rows; there are none to replace. */
	default void setRows(Vector rows)
	{
	}

	default void setBatch(boolean batch)
	{
	}

	boolean isReadOnly();

	/** The number of values the name holds. */
	default int count(String key) throws ProtocolException
	{
		return size(key);
	}

	default String get(String key, int index) throws ProtocolException
	{
		return getAt(key, index);
	}

	default String getString(String key, int index) throws ProtocolException
	{
		return getAt(key, index);
	}

	default Vector getValues() throws ProtocolException
	{
		return values();
	}

	default String[] getNames()
	{
		return getKeys();
	}

	default void load(Vector values) throws ProtocolException
	{
		loadValues(values);
	}

	/** Names the entries by position, after {@link #load(Vector)}. */
	default void load(String[] names) throws ProtocolException
	{
		// The default rejects positional names; a record that supports load(Vector) with names
		// must override this.
		throw new ProtocolException("record", "Not supported.");
	}

	default void setEnabled(boolean enabled)
	{
		// Enabling a record is the same as making it strict.
		setStrict(enabled);
	}

	/** Sets an option of the record (error paths and such), kept apart from the values. */
	default void putOption(String key, String value) throws ProtocolException
	{
		// Options are unsupported unless an implementation overrides this; getOption then gives
		// null.
		throw new ProtocolException("record", "Not supported.");
	}

	default String getOption(String key)
	{
		return null;
	}

	/** The nesting depth of each name: the number of its '.'-joined parts ("Id.path" is 2). */
	default HashMap<String, Integer> getDepths()
	{
		HashMap<String, Integer> depths = new HashMap<String, Integer>();
		// "Id" gives 1 and "a.b.c" gives 3. split drops trailing empty parts, so "a." gives 1 and
		// "." gives 0.
		for (String key : getKeys())
			depths.put(key, key.split("\\.").length);
		return depths;
	}

	/** Same as {@link #put(String, String)}. */
	@Override
	default void set(String key, String value) throws ProtocolException
	{
		put(key, value);
	}

	/** Same as {@link #putAt(String, String, int)}. */
	@Override
	default void setAt(String key, String value, int index) throws ProtocolException
	{
		putAt(key, value, index);
	}

	/** Same as {@link #put(String, String)}. */
	default void setValue(String key, String value) throws ProtocolException
	{
		put(key, value);
	}

	/** The first value of the name, as {@link #get(String)}. */
	default String getValue(String key) throws ProtocolException
	{
		return get(key);
	}

	/** The weight of each name, as {@link #getDepths()}: the fewer parts, the sooner it is taken. */
	default HashMap<String, Integer> getPriorities()
	{
		return getDepths();
	}

	/** Sets whether the context that fills this row empties it on each push instead of starting a new row. */
	default void setClearOnPush(boolean clear)
	{
		// The default rejects the call, while isClearOnPush reports false.
		throw new UnsupportedOperationException("setClearOnPush");
	}

	default boolean isClearOnPush()
	{
		return false;
	}

	/** Adds the names, to be given their values by position with {@link #addAll(Vector)}; as {@link #load(String[])}. */
	default void addAll(String[] names) throws ProtocolException
	{
		load(names);
	}

	/** Gives the names their value lists by position; as {@link #load(Vector)}. */
	default void addAll(Vector values) throws ProtocolException
	{
		load(values);
	}

	/** The names that match the pattern, '*' matching any text, without regard to case. */
	default String[] findKeys(String pattern)
	{
		// \Q..\E quotes the pattern, so only '*' is special. "Id.*" matches "ID.path", but the '.'
		// matches only a dot. Each name must match as a whole.
		String regex = ("\\Q" + pattern.toLowerCase() + "\\E").replace("*", "\\E.*\\Q");
		Vector<String> found = new Vector<String>();
		for (String key : getKeys())
			if (key.toLowerCase().matches(regex))
				found.add(key);
		return found.toArray(new String[0]);
	}
}
