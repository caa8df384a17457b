/*
 * A set of keys with least-recently-used eviction. The map is access-ordered and drops its eldest
 * entry once its size exceeds maxSize. Every value is "", so only the keys carry meaning.
 */
package p.haeg.ads;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedLruCache<K> {

    /**
     * The lock is static, so all instances share it.
     */
    public static final Object lock = new Object();
    public final LinkedHashMap<K, String> map;
    public final int maxSize;

    public BoundedLruCache(int maxSize) {
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, String>(maxSize, 0.75f, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                // Example with maxSize 2: put a, put b, put a again (which counts as an access),
                // then put c evicts b.
                return size() > BoundedLruCache.this.maxSize;
            }
        };
    }

    public boolean contains(K key) {
        try {
            synchronized (lock) {
                return map.containsKey(key);
            }
        }
        catch (NullPointerException | IllegalStateException ignored) {
            // An error during the lookup makes the key count as present.
            return true;
        }
    }

    public void remove(K key) {
        try {
            synchronized (lock) {
                map.remove(key);
            }
        }
        catch (IllegalStateException ignored) {}
    }

    public void putAll(K[] keys) {
        synchronized (lock) {
            for (K key : keys) {
                map.put(key, "");
            }
        }
    }

    public void put(K key) {
        synchronized (lock) {
            map.put(key, "");
        }
    }

    public void clear() {
        synchronized (lock) {
            map.clear();
        }
    }
}
