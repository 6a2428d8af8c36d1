package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, and broadcasts SAVED, CANCELLED (when the service was destroyed first) or ERROR
 * with the extras it was sent. It is started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
	volatile boolean cancelled;

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.dj.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast("com.example.dj.AudioCacheSaver.broadcast." + result, intent);
	}

	final void broadcast(String action, Intent request) {
		Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
