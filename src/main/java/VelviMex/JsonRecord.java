/*
 * Stores each name once, at the same index in names as its value list in data, and finds names by
 * a case-insensitive linear scan. Writes through put, add, putAt or putValues append a missing
 * name at the end. get, getAt and getByIndex return "" rather than null. loadValues replaces only
 * the value lists and load only the names, so loading by position means loadValues then load,
 * which pads data with empty lists to the length of names. Options live in a separate table keyed
 * in lower case and are never seen by getKeys or the value methods.
 */
package VelviMex;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The record that operations read and write: names in arrival order, each with a list of values,
 * plus options (error paths and such) kept apart from the values. Names match without regard to
 * case. Values and names can be loaded by position, values first.
 */
public class JsonRecord implements ValueMap
{
	/**
	 * Parallel vectors: data.get(i) holds the values of names.get(i), though loadValues can leave
	 * data longer or shorter than names.
	 */
	private Vector<String> names = new Vector<String>();
	private Vector<Vector<String>> data = new Vector<Vector<String>>();
	private final Hashtable<String, String> options = new Hashtable<String, String>();

	private int indexOf(String key)
	{
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(key))
				return i;
		return -1;
	}

	private Vector<String> list(String key)
	{
		int i = indexOf(key);
		if (i < 0)
		{
			names.add(key);
			data.add(new Vector<String>());
			i = names.size() - 1;
		}
		// data may be shorter than names after loadValues swapped in fewer lists, so it is padded
		// up to the found index.
		while (data.size() <= i)
			data.add(new Vector<String>());
		return data.get(i);
	}

	@Override
	public String get(String key)
	{
		return getAt(key, 0);
	}

	@Override
	public String getAt(String key, int index)
	{
		int i = indexOf(key);
		// A missing name, missing list or index past the end gives "", as does a stored null;
		// getAt("A", 1) on a name with one value gives "".
		if (i < 0 || i >= data.size() || index >= data.get(i).size())
			return "";
		String value = data.get(i).get(index);
		return value == null ? "" : value;
	}

	@Override
	public int size(String key)
	{
		int i = indexOf(key);
		return (i < 0 || i >= data.size()) ? 0 : data.get(i).size();
	}

	@Override
	public String[] getKeys()
	{
		return names.toArray(new String[0]);
	}

	@Override
	public String[] listKeys(String prefix)
	{
		Vector<String> v = new Vector<String>();
		// The prefix is compared without case; an empty prefix returns every name.
		for (String name : names)
			if (name.regionMatches(true, 0, prefix, 0, prefix.length()))
				v.add(name);
		return v.toArray(new String[0]);
	}

	@Override
	public void loadFrom(HashMap map)
	{
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			Object value = map.get(key);
			// Keys and values are stored by their string form; a null value is stored as null and
			// reads back as "".
			put(String.valueOf(key), value == null ? null : String.valueOf(value));
		}
	}

	@Override
	public void put(String key, String value)
	{
		Vector<String> v = list(key);
		// Replaces every earlier value with the single new one, unlike add, which appends.
		v.clear();
		v.add(value);
	}

	@Override
	public Vector values()
	{
		Vector<Vector<String>> copy = new Vector<Vector<String>>();
		for (Vector<String> v : data)
			copy.add(new Vector<String>(v));
		return copy;
	}

	@Override
	public void loadValues(Vector values)
	{
		// Swaps in new lists without touching names, so values line up with names only once load
		// supplies them.
		data = new Vector<Vector<String>>();
		for (Object o : values)
		{
			Vector<String> v = new Vector<String>();
			if (o instanceof Vector)
				for (Object s : (Vector) o)
					v.add(s == null ? null : String.valueOf(s));
			else
				v.add(o == null ? null : String.valueOf(o));
			data.add(v);
		}
	}

	@Override
	public void load(String[] keys)
	{
		names = new Vector<String>();
		for (String key : keys)
			names.add(key);
		while (data.size() < names.size())
			data.add(new Vector<String>());
	}

	@Override
	public void putValues(String key, Vector values)
	{
		Vector<String> v = list(key);
		v.clear();
		for (Object o : values)
			v.add(o == null ? null : String.valueOf(o));
	}

	@Override
	public String getByIndex(int index)
	{
		// Positional read of the first value; an index past data or an empty list gives "".
		return (index < data.size() && data.get(index).size() > 0) ? data.get(index).get(0) : "";
	}

	@Override
	public void add(String key, String value)
	{
		list(key).add(value);
	}

	@Override
	public void putAt(String key, String value, int index)
	{
		Vector<String> v = list(key);
		// An index out of range, -1 included, appends instead of replacing.
		if (index > -1 && index < v.size())
			v.set(index, value);
		else
			v.add(value);
	}

	@Override
	public void clear(String key)
	{
		int i = indexOf(key);
		if (i > -1)
		{
			// Removes the name and its list together to keep the indexes aligned.
			names.remove(i);
			if (i < data.size())
				data.remove(i);
		}
	}

	@Override
	public void copyFrom(ValueMap source) throws ProtocolException
	{
		// Starts over, so names found only in this record are lost; every value of each source
		// name is copied in order.
		names = new Vector<String>();
		data = new Vector<Vector<String>>();
		for (String key : source.getKeys())
			for (int i = 0; i < source.size(key); i++)
				add(key, source.getAt(key, i));
	}

	@Override
	public HashMap toHashMap()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// Keeps only the first value of each name, read by position.
		for (int i = 0; i < names.size(); i++)
			map.put(names.get(i), getByIndex(i));
		return map;
	}

	private boolean clearOnPush;

	@Override
	public void setClearOnPush(boolean clear)
	{
		clearOnPush = clear;
	}

	@Override
	public boolean isClearOnPush()
	{
		return clearOnPush;
	}

	@Override
	public void setStrict(boolean strict)
	{
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public void putOption(String key, String value)
	{
		// A null value removes the option; keys are lower-cased on write and on read, so options
		// match without case.
		if (value == null)
			options.remove(key.toLowerCase());
		else
			options.put(key.toLowerCase(), value);
	}

	@Override
	public String getOption(String key)
	{
		return options.get(key.toLowerCase());
	}
}
