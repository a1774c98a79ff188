/*
 * Wraps a LinkedHashMap, so values iterate and keys list in first-insertion order. Putting an
 * existing key replaces its value without moving it, and get returns null for a missing key.
 */
package kd.fi.v2.fah.storage.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按加入顺序保存的键值存储
 */
public class BaseMutableArrayMapStorage<K, V> implements Iterable<V>, Serializable {

    private final Map<K, V> values = new LinkedHashMap<>();

    public V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        values.put(key, value);
    }

    public Set<K> keySet() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Iterator<V> iterator() {
        return values.values().iterator();
    }
}
