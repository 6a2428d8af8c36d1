package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (when the
 * service was destroyed while reading) or ERROR with the extras it was sent, MERGE_AND_DELETE
 * among them.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName));
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.dj.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
