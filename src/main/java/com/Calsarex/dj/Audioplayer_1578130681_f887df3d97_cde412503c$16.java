/*
 * Forwards each track-load result for one item to the activity, and stores the message of a status
 * callback in the activity's trackError only when the code is -3 or -1.
 */
package com.Calsarex.dj;

final class Audioplayer_1578130681_f887df3d97_cde412503c$16 implements TrackLoader.LoadListener
{
    final Audioplayer_1587707614_a7a00de2ba activity;

    final AudioItem item;

    Audioplayer_1578130681_f887df3d97_cde412503c$16(Audioplayer_1587707614_a7a00de2ba activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        this.activity.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Other codes leave trackError unchanged; it is never cleared here.
        if (code == -3 || code == -1)
        {
            this.activity.trackError = message;
        }
    }
}
