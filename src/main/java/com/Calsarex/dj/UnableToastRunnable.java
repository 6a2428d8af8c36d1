/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * string, using the player as the toast's context.
 */
package com.Calsarex.dj;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable
{
    final Audioplayer_1587707614_a7a00de2ba audioplayer;

    UnableToastRunnable(Audioplayer_1587707614_a7a00de2ba audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
