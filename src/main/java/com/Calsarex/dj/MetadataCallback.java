package com.Calsarex.dj;

/**
 * {@code MetadataCallback} implements the {@link MetadataListener} interface.
 * It fills the track information of an {@link Audioplayer_1578129473_48724c6b55_6e61405ddd}
 * from the received result and shows the track info dialog.
 */
final class MetadataCallback implements MetadataListener {
    final Audioplayer_1578129473_48724c6b55_6e61405ddd outer;
    private final AudioItem track;

    MetadataCallback(Audioplayer_1578129473_48724c6b55_6e61405ddd activity, AudioItem track) {
        this.outer = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        outer.removeDialog(3);
        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$5300(outer);

        // Title and description always come from the track, never from the result.
        outer.infoTitle = track.title;

        // A null result still opens the dialog, with artist, album and genre set to empty strings
        // rather than null.
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoGenre = result.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is cleared on every call, whatever the result holds.
        outer.infoComment = "";
        outer.infoDescription = track.description;

        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$5500(outer);
        outer.showDialog(2);
    }
}
