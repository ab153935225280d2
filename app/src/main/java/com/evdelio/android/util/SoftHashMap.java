/*
 * Implements Map as a cache whose values the garbage collector may reclaim under memory pressure.
 * Each value is wrapped in a SoftValue that remembers its key and is registered with
 * referenceQueue. processQueue drains that queue and drops the matching keys, and nearly every
 * public method calls it first. Values most recently put or read are also held strongly in the
 * bounded hardCache queue, so they stay reachable until pushed out.
 */
package com.evdelio.android.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class SoftHashMap<K, V> implements Map<K,V> {

    private final int maxHardSize;
    private final ReferenceQueue<? super V> referenceQueue;
    private final ReentrantLock lock;
    private final Map<K, SoftValue<V,K>> valueMap;
    private final Queue<V> hardCache;

    public SoftHashMap() { this(100); }

    public SoftHashMap(int hardSize) {
        // A negative size becomes 0, which keeps no strong references; the no-argument constructor
        // keeps the last 100.
        maxHardSize = Math.max(0, hardSize);
        referenceQueue = new ReferenceQueue<>();
        lock = new ReentrantLock();
        valueMap = new ConcurrentHashMap<>();
        hardCache = new ConcurrentLinkedQueue<>();
    }

    /**
     * The lock makes add and trim one step, so concurrent callers cannot leave the queue over its
     * limit. With limit 2, reading A, B then C leaves [B, C] and A is held only softly; a value
     * read twice takes two places.
     */
    private void addToHardCache(V value) {
        lock.lock();
        try {
            hardCache.add(value);
            trimHardCache();
        } finally {
            lock.unlock();
        }
    }

    private void processQueue() {
        SoftValue softValue;
        // The collector enqueues a SoftValue after clearing it; the key it carries is what lets
        // the stale mapping be removed here.
        while ((softValue = (SoftValue) referenceQueue.poll()) != null) {
            valueMap.remove(SoftValue.getKey(softValue));
        }
    }

    private void trimHardCache() {
        while (hardCache.size() > maxHardSize) {
            hardCache.poll();
        }
    }

    private static class SoftValue<V, K> extends SoftReference<V> {
        private final K key;

        static Object getKey(SoftValue softValue) {
            return softValue.key;
        }

        private SoftValue(V value, K key, ReferenceQueue<? super V> referenceQueue) {
            super(value, referenceQueue);
            this.key = key;
        }
    }

    public void clear() {
        lock.lock();
        try {
            hardCache.clear();
        } finally {
            lock.unlock();
        }
        processQueue();
        valueMap.clear();
    }

    public boolean containsKey(Object key) {
        processQueue();
        return valueMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        processQueue();
        // Builds a full snapshot of the values, which also refreshes hardCache, so the check takes
        // time in proportion to the map's size.
        Collection<V> values = values();
        return values != null && values.contains(value);
    }

    // returns a copy, not a live view of the map
    public Set<Map.Entry<K,V>> entrySet() {
        Map<K,V> temp;
        processQueue();
        Collection<K> keys = valueMap.keySet();
        if (keys.isEmpty()) {
            temp = Collections.emptyMap();
        } else {
            temp = new HashMap<>(keys.size());
            V value;
            for (K key : keys) {
                // Each value is read through get, so the snapshot also pushes every surviving
                // value into hardCache; values reclaimed meanwhile are left out.
                if ((value = get(key)) != null) temp.put(key, value);
            }
        }
        return temp.entrySet();
    }

    public V get(Object key) {
        processQueue();
        V result = null;
        SoftValue<V,K> softValue = valueMap.get(key);
        if (softValue != null) {
            result = softValue.get();
            // A referent can be cleared before its SoftValue reaches the queue, so the key is
            // dropped here directly.
            if (result == null) {
                valueMap.remove(key);
            } else {
                addToHardCache(result);
            }
        }
        return result;
    }

    public boolean isEmpty() {
        processQueue();
        return valueMap.isEmpty();
    }

    public Set<K> keySet() {
        processQueue(); // throw out garbage collected values first
        // The live key set of the backing map, so it can still hold keys whose values are
        // reclaimed before the next call.
        return valueMap.keySet();
    }

    public V put(K key, V value) {
        processQueue();
        SoftValue<V,K> softValue = new SoftValue<V, K>(value, key, referenceQueue);
        softValue = valueMap.put(key, softValue);
        addToHardCache(value);
        // Returns the previous value only if it was not reclaimed; a reclaimed one reads as null,
        // the same as an absent key.
        return (softValue != null) ? softValue.get() : null;
    }

    public void putAll(Map<? extends K, ? extends V> elements) {
        if (elements == null || elements.isEmpty()) {
            processQueue();
        } else {
            for (Entry<? extends K, ? extends V> element : elements.entrySet()) {
                put(element.getKey(), element.getValue());
            }
        }
    }

    public V remove(Object key) {
        processQueue();
        V result = null;
        SoftValue<V,K> softValue = valueMap.remove(key);
        if (softValue != null) result = softValue.get();
        return result;
    }

    public int size() {
        processQueue();
        return valueMap.size();
    }

    public Collection<V> values() {
        Collection<V> result;
        processQueue();
        Collection<K> keys = valueMap.keySet();
        if (keys.isEmpty()) {
            result = Collections.emptySet();
        } else {
            result = new ArrayList<V>(keys.size());
            V value;
            for (K key : keys) {
                if ((value = get(key)) != null) result.add(value);
            }
        }
        return  result;
    }

}
