package com.Calsarex.dj;

/**
 * Told of each change of an item's status in an {@link AudioCacheMap}.
 */
public interface CacheStatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
