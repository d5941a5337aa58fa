/*
 * Shares one object per key among callers. acquire creates a value through create on first use and
 * otherwise increments its count. release decrements the count and, at zero, drops the key and the
 * count and then calls destroy. Both methods are synchronized on the cache, so counts stay
 * consistent across threads.
 */
package app.cache;

import com.teltetix.androidkit.mitenor.ApiBuilder;

import java.util.HashMap;
import java.util.Map;

public abstract class RefCountedCache<K, V, B extends ApiBuilder> {
	private Map<K, V> objectsByKey = new HashMap<>();
	/**
	 * Counts are keyed by the value itself, so release must be given the object that acquire
	 * returned, plus a builder with the same key.
	 */
	private HashMap<V, Integer> refCounts = new HashMap<>();
	
	protected abstract V create(B builder);
	/**
	 * 
	 * @param object the cached object whose last reference was released.
	 * @param builder the builder the object was acquired with.
	 */
	protected abstract void destroy(V object, B builder);
	protected abstract K keyOf(B builder);
	
	
	public synchronized V acquire(B builder) {
		V cacheObject = null;
		if (objectsByKey.containsKey(keyOf(builder))) {
			cacheObject = objectsByKey.get(keyOf(builder));
			refCounts.put(cacheObject, refCounts.get(cacheObject)+1);
		} else {
			cacheObject = create(builder);
			refCounts.put(cacheObject, 1);
			objectsByKey.put(keyOf(builder), cacheObject);
		}
		return cacheObject;
	}
	
	public synchronized void release(V cacheObject, B builder) {
		// An object this cache does not know is ignored.
		if (refCounts.containsKey(cacheObject)) {
			int refCount = refCounts.get(cacheObject)-1;
			if (refCount==0) {
				objectsByKey.remove(keyOf(builder));
				refCounts.remove(cacheObject);
				destroy(cacheObject, builder);
			} else {
				refCounts.put(cacheObject, refCount);
			}
		}
	}
}
