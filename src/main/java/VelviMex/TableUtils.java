/*
 * Looks up a key only when both table and key are non-null and the key is present; otherwise it
 * gives false or null.
 */
package VelviMex;

import java.util.Hashtable;

/**
 * Null-safe lookups in attribute tables.
 */
class TableUtils
{
  static boolean hasKey(Hashtable table, String key)
  {
    return table != null && key != null && table.containsKey(key);
  }

  static Object getValue(Hashtable table, String key)
  {
    return hasKey(table, key) ? table.get(key) : null;
  }
}
