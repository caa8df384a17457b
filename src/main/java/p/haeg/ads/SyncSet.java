/*
 * Wraps a HashSet so that each add, contains and clear runs under one lock. The lock is static, so
 * all SyncSet instances serialize against each other.
 */
package p.haeg.ads;

import java.util.HashSet;

public class SyncSet<T> {
    public static final Object lock = new Object();
    public final HashSet<T> set = new HashSet<>();

    public void add(T o) {
        synchronized (lock) {
            set.add(o);
        }
    }

    public boolean contains(T o) {
        synchronized (lock) {
            return set.contains(o);
        }
    }

    public void clear() {
        synchronized (lock) {
            set.clear();
        }
    }
}
