/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * player's track-info fields untouched.
 */
package com.Calsarex.dj;

import android.widget.Toast;

final class Audioplayer_1580111611_9126bcc993$19
    implements Runnable {

    Audioplayer_1580111611_9126bcc993$19(Audioplayer_1587707614_a7a00de2ba audioplayer) {
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1587707614_a7a00de2ba owner;
}
