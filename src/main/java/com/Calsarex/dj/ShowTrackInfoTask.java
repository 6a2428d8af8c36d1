package com.Calsarex.dj;

/**
 * Shows the same dialog as MetadataCallback without fetched metadata. Only title and description
 * come from the track; the other fields are blank strings.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1578129473_48724c6b55_6e61405ddd outer;

    private final AudioItem track;

    ShowTrackInfoTask(Audioplayer_1578129473_48724c6b55_6e61405ddd activity, AudioItem track) {
        this.outer = activity;
        this.track = track;
    }

    /**
     * Display the track information in a dialog box.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$5300(outer);
        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$5500(outer);

        outer.infoTitle = track.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";

        outer.infoDescription = track.description;

        Audioplayer_1578129473_48724c6b55_6e61405ddd.access$5100(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
