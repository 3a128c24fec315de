/*
 * A TreeMap ordered by each key's compareWith, evaluated against the ConnectionContext given at
 * construction; keys() returns the map's key set view.
 */
package VelviMex;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

class KeyedTreeMap<K extends ContextKey, V> extends TreeMap<K, V>
        implements KeyedMap<K, V> {

    public static class KeyComparator<K extends ContextKey> implements Comparator {

        private ConnectionContext context;

        public KeyComparator(ConnectionContext con) {
            this.context = con;
        }

        public int compareKeys(K key1, K key2) {
            final int result;
            if (key1 == null) {
                if (key2 == null) {
                    return 0;
                }
                // A null first key sorts before any non-null key and equals only another null. A
                // null second key is left to compareWith.
                result = -Integer.MAX_VALUE;
            } else {
                result = key1.compareWith(key2, context);
            }
            return result;
        }

        public int compare(Object o1, Object o2) {
            return compareKeys((K) o1, (K) o2);
        }
    }

    public KeyedTreeMap(ConnectionContext context) {
        super(new KeyComparator(context));
    }

    public Collection<K> keys() {
        return super.keySet();
    }

    public Collection<V> values() {
        return super.values();
    }

    public boolean isEmpty() {
        return super.isEmpty();
    }
}
