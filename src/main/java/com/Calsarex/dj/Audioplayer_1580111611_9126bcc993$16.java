package com.Calsarex.dj;

/**
 * Passes load results for one item back to the player.
 */
final class Audioplayer_1580111611_9126bcc993$16
    implements com.Calsarex.dj.TrackLoader.LoadListener {

    Audioplayer_1580111611_9126bcc993$16(Audioplayer_1587707614_a7a00de2ba audioplayer, com.Calsarex.dj.AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(com.Calsarex.dj.LoadResult loadresult) {
        owner.onTrackLoaded(item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the message; other codes are ignored.
        if(i == -3 || i == -1)
            owner.trackError = s;
    }

    final Audioplayer_1587707614_a7a00de2ba owner;
    final com.Calsarex.dj.AudioItem item;
}
