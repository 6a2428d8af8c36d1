/*
 * Passes track-loading callbacks on to the audio player: status codes -3 and -1 store their
 * message in the player's trackError, other codes are ignored, and a finished load is handed to
 * onTrackLoaded along with the item.
 */
package com.Calsarex.dj;

final class TrackCallbackListener implements TrackLoader.LoadListener
{
    final Audioplayer_1587707614_a7a00de2ba audioplayer;
    final AudioItem item;

    TrackCallbackListener(Audioplayer_1587707614_a7a00de2ba audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        if ((code == -3) || (code == -1))
        {
            audioplayer.trackError = message;
        }
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        audioplayer.onTrackLoaded(item, result);
    }
}
