package com.Calsarex.dj;

import android.media.MediaPlayer;

/**
 * A track that {@link TrackLoader} prepared: the player that is ready to start it.
 */
final class LoadResult {
	final MediaPlayer player;

	LoadResult(MediaPlayer player) {
		this.player = player;
	}
}
