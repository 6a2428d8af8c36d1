package com.Calsarex.dj;

/**
 * Fills the track info fields from the fetched details, removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1580111611_9126bcc993$17
    implements com.Calsarex.dj.MetadataListener {

    Audioplayer_1580111611_9126bcc993$17(Audioplayer_1587707614_a7a00de2ba audioplayer, com.Calsarex.dj.AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(com.Calsarex.dj.TrackInfoResult trackinforesult) {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.infoTitle = item.title;
        // Without details, artist, album and genre are blanked. Title and location always come
        // from the item, and comment is always cleared.
        if(trackinforesult != null) {
            owner.infoArtist = trackinforesult.artist;
            owner.infoAlbum = trackinforesult.album;
            owner.infoGenre = trackinforesult.genre;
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
    final com.Calsarex.dj.AudioItem item;
}
