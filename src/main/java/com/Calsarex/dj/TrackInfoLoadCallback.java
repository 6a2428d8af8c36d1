package com.Calsarex.dj;

/**
 * Listener that passes a loaded result for a track on to the activity and
 * remembers the error message for certain codes.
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
    public final void onStatus(String message, int code) {

        // Remember the message only for codes -3 and -1.
        if (code == -3 || code == -1)
        {
            // Other codes leave the previously stored message in place.
            outer.trackError = message;
        }
    }


}
