package com.Calsarex.dj;

/**
 * Told of the tags read from a track, or of null when there are none.
 */
interface MetadataListener {
	void onTrackInfo(TrackInfoResult result);
}
