package com.Calsarex.dj;

/**
 * {@code MetadataCallback} implements the {@link MetadataListener} interface.
 * It fills the track information of an {@link Audioplayer_1587707614_a7a00de2ba}
 * from the received result and shows the track info dialog.
 */
final class MetadataCallback implements MetadataListener {
    final Audioplayer_1587707614_a7a00de2ba outer;
    private final AudioItem track;

    MetadataCallback(Audioplayer_1587707614_a7a00de2ba activity, AudioItem track) {
        this.outer = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();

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

        outer.updateTrackInfoView();
        outer.infoAvailable = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
