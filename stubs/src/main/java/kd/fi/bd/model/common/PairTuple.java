// Stand-in for the fi-bd module class: a key and a value.
package kd.fi.bd.model.common;

public class PairTuple<K, V> {

    private final K key;
    private final V value;

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
