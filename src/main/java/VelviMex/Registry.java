package VelviMex;

import java.util.Hashtable;

/**
 * Lookup helpers over the constant tables (such as {@link Oids#KEYWORD_OIDS}).
 */
class Registry
{
  /** A cursor over the keys of the table. */
  static Cursor entries(Hashtable table)
  {
    // Gives keys only, in the Hashtable's unspecified order. Use get for the values.
    return new IteratorCursor(table.keySet().iterator());
  }

  static Object get(Hashtable table, String key)
  {
    return table.get(key);
  }
}
