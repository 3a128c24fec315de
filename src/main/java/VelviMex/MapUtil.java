package VelviMex;

import java.util.Hashtable;

/**
 * Static helpers for the raw tables of the support library.
 */
public class MapUtil {
  /** Stores the value under the key; a null value removes the key instead. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void put(Hashtable table, Object key, Object value) {
    // Hashtable rejects null values, so a null value means removal here.
    if (value == null) {
      table.remove(key);
    } else {
      table.put(key, value);
    }
  }
}
