/*
 * Runnable that fills the activity's track-info fields from the given track alone, leaving artist,
 * album, genre and comment empty, then marks the info as available and shows dialog 2.
 */
package com.Calsarex.dj;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1587707614_a7a00de2ba outer;

    private final AudioItem track;

    ShowTrackInfoTask(Audioplayer_1587707614_a7a00de2ba activity, AudioItem track) {
        this.outer = activity;
        this.track = track;
    }

    /**
     * Display the track information in a dialog box.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.prepareTrackInfoDialog();

        outer.infoTitle = track.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";

        outer.infoDescription = track.description;

        outer.updateTrackInfoView();

        // The flag is set only after updateTrackInfoView has run, just before the dialog is shown.
        outer.infoAvailable = true;
        outer.showDialog(2);
    }

}
