// Stand-in for the host platform's shared cache: an in-process map with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public String get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if ((long) entry[1] < System.currentTimeMillis()) {
            // only the expired entry read here, not one put since
            values.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public void put(String key, String value) {
        put(key, value, Integer.MAX_VALUE / 1000);
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String key) {
        values.remove(key);
    }

    public synchronized long inc(String key) {
        String value = get(key);
        long next = (value == null ? 0L : Long.parseLong(value)) + 1;
        put(key, String.valueOf(next));
        return next;
    }
}
