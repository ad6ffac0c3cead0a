/*
 * Adds a HashMap from key to list node on top of SafeIterableMap, so lookups, putIfAbsent and
 * previousEntry take a hash lookup instead of walking the list. Every insert through putIfAbsent
 * and every remove updates the index and the list together.
 */
package util.iterablemap;

import java.util.HashMap;
import java.util.Map;

public class FastIterableMap<K, V> extends SafeIterableMap<K, V> {

    private HashMap<K, Node<K,V>> index = new HashMap<>();

    public boolean contains(K key) {
        return index.containsKey(key);
    }

    @Override
    protected Node<K, V> findNode(K key) {
        return index.get(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        Node<K,V> res = findNode(key);
        if (res != null) {
            return res.value;
        }
        index.put(key, addNode(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        // The base class unlinks the node and tells live iterators first; the index entry is
        // dropped only afterwards.
        V removed = super.remove(key);
        index.remove(key);
        return removed;
    }


    /**
     * Returns the node before k in insertion order, which is null for the first entry as well as
     * for a missing key.
     */
    public Map.Entry<K, V> previousEntry(K k) {
        if (contains(k)) {
            return index.get(k).prev;
        } else {
            return null;
        }
    }
}
