package com.Calsarex.dj;

/**
 * Fills the track info fields from the fetched details, removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1580111611_9126bcc993$17
    implements com.Calsarex.dj.MetadataListener {

    Audioplayer_1580111611_9126bcc993$17(Audioplayer_1580111611_9126bcc993 audioplayer, com.Calsarex.dj.AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(com.Calsarex.dj.TrackInfoResult trackinforesult) {
        owner.removeDialog(3);
        Audioplayer_1580111611_9126bcc993.access$5300(owner);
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
        Audioplayer_1580111611_9126bcc993.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1580111611_9126bcc993.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1580111611_9126bcc993 owner;
    final com.Calsarex.dj.AudioItem item;
}
