package com.Calsarex.dj;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file, else a new map), saves that file, and broadcasts
 * SAVED, CANCELLED or ERROR with the extras it was sent.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.example.dj.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.example.dj.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.dj.extra.KEY");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				File file = getFileStreamPath(fileName);
				AudioCacheMap map = AudioCacheService.getCache(fileName);
				if (map == null) {
					map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				map.setFileName(key, new File(intent.getStringExtra("com.example.dj.extra.PATH")).getName());
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.write(file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast("com.example.dj.AudioCacheUpdater.broadcast." + result, intent);
	}
}
