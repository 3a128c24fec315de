package VelviMex;

import java.util.Collection;

/**
 * A map whose keys and values can be listed in key order.
 */
interface KeyedMap<K, V>
{
  Collection<K> keys();

  Collection<V> values();

  boolean isEmpty();
}
