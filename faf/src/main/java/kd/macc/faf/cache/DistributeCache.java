package kd.macc.faf.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared key/value store of one cache region, visible to every thread of the process. Values are
 * kept as text.
 */
public class DistributeCache {

    private static final Map<String, DistributeCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private DistributeCache() {
    }

    public static DistributeCache getCache(String module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }

    public String get(String key) {
        return values.get(key);
    }

    /** Stores value.toString(); a null value removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value.toString());
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
