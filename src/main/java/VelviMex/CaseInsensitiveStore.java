/*
 * Keeps a list of string values per key in a Hashtable, lower-casing every key on read and write
 * so lookups ignore case. get and put work on a key's first value through getAt and putAt, while
 * add appends by passing the key's current count as the index. Operations needing bulk loading or
 * index-only access throw a ProtocolException instead of acting.
 */
package VelviMex;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class CaseInsensitiveStore implements ValueMap
{
  /**
   * Maps each lower-cased key to its values in insertion order; a key that is present holds at
   * least one value, since putAt either sets or adds one.
   */
  private Hashtable<String,Vector<String>> _table;

  public CaseInsensitiveStore()
  {
    _table = new Hashtable<String,Vector<String>>();
  }

  @Override
  public String get(final String key) throws ProtocolException
  {
    return getAt(key, 0);
  }

  @Override
  public String getAt(final String key, final int index) throws ProtocolException
  {
    final String normalizedKey = key.toLowerCase();
    if (_table.containsKey(normalizedKey))
    {
      Vector valueSet = _table.get(normalizedKey);
      if ((valueSet != null) && (valueSet.size() > 0))
        return (String)(valueSet.get(index));
    }
    // A missing key yields an empty string rather than null, while an index past the end of an
    // existing list makes Vector.get throw.
    return "";
  }

  @Override
  public int size(final String key) throws ProtocolException
  {
    // Counts the values stored under the given key.
    final Vector<String> valueSet = _table.get(key.toLowerCase());
    return (valueSet == null) ? 0 : valueSet.size();
  }

  @Override
  public String[] getKeys()
  {
    return listKeys("");
  }

  @Override
  public String[] listKeys(final String prefix)
  {
    // The prefix is ignored; every stored key is returned.
    Vector v = new Vector();
    for (Enumeration e = _table.keys(); e.hasMoreElements();)
    {
      v.add((String)(e.nextElement()));
    }
    return (String[])(v.toArray(new String[0]));
  }

  @Override
  public void loadFrom(final HashMap map) throws ProtocolException
  {
    throw ExceptionFactory.create(new ErrorInfo2("Not supported."));
  }

  @Override
  public void put(final String key, final String value) throws ProtocolException
  {
    putAt(key, value, 0);
  }

  @Override
  public Vector values() throws ProtocolException
  {
    throw ExceptionFactory.create(new ErrorInfo2("Not supported."));
  }

  @Override
  public void loadValues(final Vector values) throws ProtocolException
  {
    throw ExceptionFactory.create(new ErrorInfo2("Not supported."));
  }

  @Override
  public void putValues(final String key, final Vector values) throws ProtocolException
  {
    throw ExceptionFactory.create(new ErrorInfo2("Not supported."));
  }

  @Override
  public String getByIndex(final int index) throws ProtocolException
  {
    throw ExceptionFactory.create(new ErrorInfo2("Not supported."));
  }

  @Override
  public void add(final String key, final String value) throws ProtocolException
  {
    // size() counts this key's values, so this index is the list end and putAt appends.
    putAt(key, value, size(key));
  }

  @Override
  public void putAt(final String key, final String value, final int index) throws ProtocolException
  {
    final String normalizedKey = key.toLowerCase();
    Vector valueSet = null;
    if (_table.containsKey(normalizedKey))
      valueSet = _table.get(normalizedKey);
    if (valueSet == null)
    {
      valueSet = new Vector();
      _table.put(normalizedKey, valueSet);
    }
    // An index inside the list replaces that value; a negative or too large index appends, so
    // putAt(k, "c", 5) on [a, b] gives [a, b, c].
    if ((index > -1) && (index < valueSet.size()))
      valueSet.set(index, value);
    else
      valueSet.add(value);
  }

  @Override
  public void clear(final String key) throws ProtocolException
  {
    // Drops the key with all its values, so a later get returns an empty string.
    _table.remove(key.toLowerCase());
  }

  @Override
  public void copyFrom(final ValueMap source) throws ProtocolException
  {
    _table.clear();
    // The table is already cleared, so a null source or a ValueMap of another class (which fails
    // this cast) leaves this store empty.
    CaseInsensitiveStore cis = (CaseInsensitiveStore) source;
    if (cis != null)
    {
      String key;
      Vector value;
      for (Enumeration e = cis._table.keys(); e.hasMoreElements();)
      {
        key = (String)(e.nextElement());
        value = cis._table.get(key);
        // Each list is copied, so later changes to either store's lists do not reach the other.
        _table.put(key, new Vector(value));
      }
    }
  }

  @Override
  public HashMap toHashMap() throws ProtocolException
  {
    return null;
  }

  @Override
  public void setStrict(boolean strict)
  {
    // Strict mode is not supported.
  }

  @Override
  public boolean isReadOnly()
  {
    return false;
  }
}
