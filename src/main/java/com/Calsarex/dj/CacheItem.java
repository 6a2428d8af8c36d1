package com.Calsarex.dj;

/**
 * One entry of an audio cache: its status, its download progress, whether its file is downloaded,
 * and the name of that file in the cache directory.
 */
public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	CacheStatus status = CacheStatus.READY;
	int progress;
	boolean downloaded;
	String fileName = "";

	/** An item that is in no cache. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
