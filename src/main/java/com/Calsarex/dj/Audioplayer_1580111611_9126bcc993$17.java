/*
 * When metadata arrives for an AudioItem, fills the player's track-info fields, taking title and
 * location from the item and artist, album and genre from the result, or blanks when the result is
 * null.
 */
package com.Calsarex.dj;

final class Audioplayer_1580111611_9126bcc993$17
    implements MetadataListener {

    Audioplayer_1580111611_9126bcc993$17(Audioplayer_1587707614_a7a00de2ba audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        // Dialog 3 is removed and the request stopped before any field is set; infoAvailable is
        // set only after the view update, and dialog 2 is shown last.
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.infoTitle = item.title;
        if(result != null) {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoGenre = result.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfoView();
        owner.infoAvailable = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audioplayer_1587707614_a7a00de2ba owner;
    final AudioItem item;
}
