package com.Calsarex.dj;

/**
 * Listener that passes a loaded result for a track on to the activity and
 * remembers the file path for certain states.
 */
final class TrackInfoLoadCallback implements TrackLoader.LoadListener {

    private final AudioItem track;
    final Audioplayer_1587707614_a7a00de2ba outer;

    /**
     * Create a new TrackInfoLoadCallback for the given activity and track.
     */
    TrackInfoLoadCallback(Audioplayer_1587707614_a7a00de2ba activity, AudioItem track) {

        this.outer = activity;
        this.track = track;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The track fixed at construction is passed on, not whatever is selected when the result
        // arrives.
        outer.onTrackLoaded(track, result);
    }

    @Override
    public final void onStatus(String filePath, int state) {

        // Remember the file path only for states -3 and -1.
        if (state == -3 || state == -1)
        {
            // Other states leave the previously stored path in place.
            outer.trackError = filePath;
        }
    }


}
