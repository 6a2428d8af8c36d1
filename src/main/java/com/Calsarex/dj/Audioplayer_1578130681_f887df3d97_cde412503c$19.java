/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; no track-info
 * fields of the activity are touched.
 */
package com.Calsarex.dj;

import android.widget.Toast;

final class Audioplayer_1578130681_f887df3d97_cde412503c$19 implements Runnable
{
    final Audioplayer_1587707614_a7a00de2ba activity;

    Audioplayer_1578130681_f887df3d97_cde412503c$19(Audioplayer_1587707614_a7a00de2ba activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
