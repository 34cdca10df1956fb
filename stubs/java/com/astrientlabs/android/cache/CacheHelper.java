/*
 * Stand-in for the com.astrientlabs.android.cache library: the app's in-memory caches.
 */
package com.astrientlabs.android.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Three size-bounded, least-recently-used in-memory caches: NETWORK (lists fetched from the
 * servers), THUMBNAILS and PREVIEWS (Bitmaps). Callers cast what get returns.
 */
public class CacheHelper {

    public static final Cache NETWORK = new Cache(64);
    public static final Cache THUMBNAILS = new Cache(200);
    public static final Cache PREVIEWS = new Cache(8);

    private CacheHelper() {
    }

    /** A synchronized LRU map holding at most maxEntries values. */
    public static class Cache {

        private final Map<String, Object> map;

        public Cache(final int maxEntries) {
            map = new LinkedHashMap<String, Object>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                    return size() > maxEntries;
                }
            };
        }

        /** The value under key, or null. */
        public synchronized Object get(String key) {
            return map.get(key);
        }

        /** Stores value under key, dropping the least recently used entry when full. */
        public synchronized void put(String key, Object value) {
            map.put(key, value);
        }
    }
}
