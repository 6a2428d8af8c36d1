package com.Calsarex.dj;

/**
 * Listener that passes a loaded result for a track on to the activity and
 * remembers the file path for certain states.
 */
final class TrackInfoLoadCallback implements DataRequest.LoadListener {

    private final AudioItem track;
    final Audioplayer_1578129473_48724c6b55_6e61405ddd outer;

    /**
     * Create a new TrackInfoLoadCallback for the given activity and track.
     */
    TrackInfoLoadCallback(Audioplayer_1578129473_48724c6b55_6e61405ddd activity, AudioItem track) {

        this.outer = activity;
        this.track = track;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The track fixed at construction is passed on, not whatever is selected when the result
        // arrives.
        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$3300(outer, track, result);
    }

    @Override
    public final void onStateChanged(String filePath, int state) {

        // Remember the file path only for states -3 and -1.
        if (state == -3 || state == -1)
        {
            // Other states leave the previously stored path in place.
            outer.filePath = filePath;
        }
    }


}
