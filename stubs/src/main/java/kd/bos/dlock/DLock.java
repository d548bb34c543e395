// Stand-in for the platform: in-process named locks. A key is held by one DLock instance at a time.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    /**
     * Holders live in a static map inside this JVM, so other processes never see these locks,
     * unlike the platform's DLock, which locks across nodes.
     */
    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (true) {
                DLock holder = HOLDERS.get(key);
                if (holder == null || holder == this) {
                    HOLDERS.put(key, this);
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    public static boolean isLocked(String key) {
        synchronized (HOLDERS) {
            return HOLDERS.containsKey(key);
        }
    }

    public static boolean isAnyLocked(String keyPrefix) {
        synchronized (HOLDERS) {
            return HOLDERS.keySet().stream().anyMatch(k -> k.startsWith(keyPrefix));
        }
    }
}
