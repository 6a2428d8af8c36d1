package com.Calsarex.dj;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a track with MediaPlayer and reports to its listener: onLoaded with the prepared player,
 * or onStatus with the error and -3 (the location can't be played) or -1 (it failed to prepare).
 */
final class TrackLoader {
	interface LoadListener {
		void onLoaded(LoadResult result);

		void onStatus(String message, int code);
	}

	private final LoadListener listener;

	TrackLoader(LoadListener listener) {
		this.listener = listener;
	}

	void load(AudioItem item) {
		MediaPlayer player = new MediaPlayer();
		int code = -3;
		try {
			player.setDataSource(item.location);
			code = -1;
			player.prepare();
		} catch (IOException | RuntimeException e) {
			player.release();
			listener.onStatus(e.toString(), code);
			return;
		}
		listener.onLoaded(new LoadResult(player));
	}
}
