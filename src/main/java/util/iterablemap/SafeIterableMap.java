/*
 * Keeps entries in insertion order in a doubly linked list that may change while it is being
 * iterated. Every iterator it creates is registered in a WeakHashMap, and remove notifies each one
 * before unlinking a node, so cursors step past it instead of stranding on it. Lookup is a linear
 * scan in findNode, which subclasses may replace. Values are never replaced: putIfAbsent returns
 * the existing value, and Node.setValue throws.
 */
package util.iterablemap;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>>{

    /**
     * Not private, because ListeningIterator reads it directly to start from the current first
     * entry.
     */
    Node<K, V> head;
    private Node<K, V> tail;
    // Live iterators, notified when a node is removed so they can step past it
    private WeakHashMap<SupportRemove<K,V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /**
     * Walks from newest to eldest, and is registered so that removals made during the walk adjust
     * it.
     */
    public Iterator<Entry<K, V>> descendingIterator() {
        DescendingIterator<K,V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    public Entry<K, V> eldest() {
        return head;
    }

    /**
     * Order matters: after a size check, entries are compared in pairs in iteration order, so
     * [a=1, b=2] does not equal [b=2, a=1].
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) o;
        if (size() != map.size()) {
            return false;
        }
        Iterator<Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    /**
     * Linear scan from head that compares with key.equals, so the cost grows with size.
     */
    protected Node<K,V> findNode(K key) {
        for (Node<K,V> iterator = head; iterator != null; iterator = iterator.next) {
            if (iterator.key.equals(key)) {
                return iterator;
            }
        }
        return null;
    }


    // Iterator that also reaches entries added after it was created
    public ListeningIterator listeningIterator() {
        ListeningIterator iterator = new ListeningIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Sums the entry hashes, which gives equal maps equal hashes because equal maps hold the same
     * entries.
     */
    @Override
    public int hashCode() {
        int h = 0;
        Iterator<Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            h += i.next().hashCode();
        }
        return h;
    }

    public Entry<K, V> newest() {
        return tail;
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        AscendingIterator<K,V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Appends at the tail without checking for duplicates; the callers run findNode first.
     */
    protected Node<K,V> addNode(K key, V value) {
        Node<K,V> newNode = new Node<>(key, value);
        count++;
        Node<K,V> last = tail;
        if (last == null) {
            head = newNode;
            tail = head;
        } else {
            last.next = newNode;
            newNode.prev = last;
            tail = newNode;
        }
        return newNode;
    }

    public V putIfAbsent(K key, V value) {
        Node<K,V> entry = findNode(key);
        if (entry != null) {
            return entry.value;
        }
        addNode(key, value);
        return null;
    }


    /**
     * Iterators are notified while the node still has its prev and next links, because their
     * supportRemove steps along those links. The node's links are cleared after it is unlinked.
     */
    public V remove(K key) {
        Node<K,V> entry = findNode(key);
        if (entry == null) {
            return null;
        }
        count--;
        if (!iterators.isEmpty()) {
            for (SupportRemove<K,V> iter : iterators.keySet()) {
                iter.supportRemove(entry);
            }
        }

        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            head = entry.next;
        }

        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            tail = entry.prev;
        }

        entry.next = null;
        entry.prev = null;
        return entry.value;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Holds a fixed key and value; equality needs both to match, and the hash is key hash XOR
     * value hash.
     */
    static class Node<K,V> implements Entry<K,V> {
        final K key;
        final V value;
        Node<K,V> next;
        Node<K,V> prev;

        Node(K value, V intValue) {
            key = value;
            this.value = intValue;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof SafeIterableMap.Node)) {
                return false;
            }
            SafeIterableMap.Node entry = (SafeIterableMap.Node) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * cursor is the next node to return, and end is the last node to visit, fixed when the
     * iterator is made. Entries added later are not reached; for example, with [a, b] an iterator
     * ends at b even after c is appended.
     */
    private abstract static class NodeIterator<K, V> implements Iterator<Entry<K, V>>, SupportRemove<K,V> {
        Node<K, V> end;
        Node<K, V> cursor;


        NodeIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            this.end = expectedEnd;
            this.cursor = start;
        }

        /**
         * Returns null when the cursor has reached end, or when end is null because the map was
         * empty or its last remaining node was removed.
         */
        private Node<K, V> computeNext() {
            if (cursor == end || end == null) {
                return null;
            }else{
                return successor(cursor);
            }
        }

        /**
         * Removing the node that is both cursor and end stops iteration. Otherwise a removed end
         * moves back one node, and a removed cursor moves forward; for example, with [a, b, c] and
         * the cursor on b, removing b moves the cursor to c.
         */
        @Override
        public void supportRemove(Node<K, V> entry) {
            if (end == entry && entry == cursor) {
                cursor = null;
                end = null;
            }
            if (end == entry) {
                end = predecessor(end);
            }
            if (cursor == entry) {
                cursor = computeNext();
            }
        }

        /**
         * Returns null instead of throwing once iteration is over.
         */
        @Override
        public Entry<K, V> next() {
            Node<K, V> result = cursor;
            cursor = computeNext();
            return result;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        abstract Node<K, V> successor(Node<K, V> node);

        abstract Node<K, V> predecessor(Node<K, V> node);
    }

    /**
     * Follows the live links from head on every step, so entries appended after creation are still
     * reached.
     */
    private class ListeningIterator implements Iterator<Entry<K, V>>, SupportRemove<K,V> {
        private Node<K, V> current;
        private boolean atStart = true;

        /**
         * Steps back to the removed node's predecessor, so the next call returns the node that
         * followed it: with [a, b, c] and current b, removing b sets current to a, and next gives
         * c. If the removed node was the head, iteration restarts at the new head.
         */
        @Override
        public void supportRemove(Node<K, V> element) {
            if (element == current) {
                current = current.prev;
                atStart = current == null;
            }
        }

        @Override
        public Entry<K, V> next() {
            if (atStart) {
                atStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (atStart) {
                return head != null;
            }
            return current != null && current.next != null;
        }
    }

    /**
     * Callback that remove invokes on every registered iterator before it unlinks the node.
     */
    interface SupportRemove<K, V> {
        void supportRemove(Node<K, V> entry);
    }

    /**
     * Walks head to tail. The predecessor step is used only to pull back an end node that has been
     * removed.
     */
    static class AscendingIterator<K, V> extends NodeIterator<K, V> {

        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> successor(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> predecessor(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * The links are swapped: successor goes to prev and predecessor to next, so the walk runs from
     * tail to head.
     */
    private static class DescendingIterator<K, V> extends NodeIterator<K, V> {
        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> successor(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> predecessor(Node<K, V> node) {
            return node.next;
        }
    }


}
