/*
 * Passes a track load result for one AudioItem to the player's onTrackLoaded, and stores a status
 * message as the player's trackError only for codes -3 and -1, ignoring all other codes.
 */
package com.Calsarex.dj;

final class Audioplayer_1580111611_9126bcc993$16
    implements TrackLoader.LoadListener {

    Audioplayer_1580111611_9126bcc993$16(Audioplayer_1587707614_a7a00de2ba audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.onTrackLoaded(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if(code == -3 || code == -1)
            owner.trackError = message;
    }

    final Audioplayer_1587707614_a7a00de2ba owner;
    final AudioItem item;
}
