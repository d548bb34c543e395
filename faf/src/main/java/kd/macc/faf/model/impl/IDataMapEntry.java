/*
 * Immutable, serializable key and value pair. Both fields are final and set only by the
 * constructor, and serializing it works only when the key and the value are themselves
 * serializable.
 */
package kd.macc.faf.model.impl;

import java.io.Serializable;

public class IDataMapEntry<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;

    public IDataMapEntry(K key, V value) {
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
