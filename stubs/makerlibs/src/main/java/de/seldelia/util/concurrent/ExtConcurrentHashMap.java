/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.concurrent;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe, Serializable map that, unlike {@link ConcurrentHashMap}, accepts null keys and
 * values (the server's maps may hold them). Iteration is weakly consistent.
 */
public class ExtConcurrentHashMap<K, V> extends AbstractMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Stands for null inside the backing map; an enum keeps its identity through serialization. */
    private enum Null { VALUE }

    private final ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<>();

    public ExtConcurrentHashMap() {
    }

    public ExtConcurrentHashMap(Map<? extends K, ? extends V> source) {
        putAll(source);
    }

    private static Object mask(Object o) {
        return o == null ? Null.VALUE : o;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmask(Object o) {
        return o == Null.VALUE ? null : (T) o;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(mask(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(mask(value));
    }

    @Override
    public V get(Object key) {
        return unmask(map.get(mask(key)));
    }

    @Override
    public V put(K key, V value) {
        return unmask(map.put(mask(key), mask(value)));
    }

    @Override
    public V remove(Object key) {
        return unmask(map.remove(mask(key)));
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                Iterator<Entry<Object, Object>> it = map.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        Entry<Object, Object> e = it.next();
                        K key = unmask(e.getKey());
                        return new SimpleEntry<K, V>(key, unmask(e.getValue())) {
                            @Override
                            public V setValue(V value) {
                                super.setValue(value);
                                return put(key, value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
