package com.Calsarex.dj;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1587707614_a7a00de2ba outer;
    TrackInfoErrorToast(Audioplayer_1587707614_a7a00de2ba activity) {
        this.outer = activity;
    }

    /**
     * Displays an Error that the track information cannot be shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, such as the main thread, so this task must
        // be run on one.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
