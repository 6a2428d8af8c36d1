package com.Calsarex.dj;

/**
 * Passes load results for one item back to the player.
 */
final class Audioplayer_1580111611_9126bcc993$16
    implements com.Calsarex.dj.TrackLoader.LoadListener {

    Audioplayer_1580111611_9126bcc993$16(Audioplayer_1580111611_9126bcc993 audioplayer, com.Calsarex.dj.AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(com.Calsarex.dj.LoadResult loadresult) {
        Audioplayer_1580111611_9126bcc993.access$3300(owner, item, loadresult);
    }

    @Override
    public final void onErrorCode(String s, int i) {
        // Only codes -3 and -1 keep the message; other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastErrorMessage = s;
    }

    final Audioplayer_1580111611_9126bcc993 owner;
    final com.Calsarex.dj.AudioItem item;
}
