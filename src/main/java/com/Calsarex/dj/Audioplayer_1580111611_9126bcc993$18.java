/*
 * Shows the track-info dialog with only the item's title and location, blanking artist, album,
 * genre and comment without using any metadata result.
 */
package com.Calsarex.dj;

final class Audioplayer_1580111611_9126bcc993$18
    implements Runnable {

    Audioplayer_1580111611_9126bcc993$18(Audioplayer_1587707614_a7a00de2ba audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        // Unlike the metadata listener, this calls prepareTrackInfoDialog before the fields are
        // filled.
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfoView();
        owner.infoAvailable = true;
        owner.showDialog(2);
    }

    final Audioplayer_1587707614_a7a00de2ba owner;
    final AudioItem item;
}
