/*
 * Shows the track-info dialog without metadata, using only the item's title and description and
 * leaving artist, album, genre and comment empty. Unlike TrackInfoCallback, it prepares the dialog
 * before filling the fields and updating the view.
 */
package com.Calsarex.dj;

final class TrackInfoRunnable implements Runnable
{
    final Audioplayer_1587707614_a7a00de2ba audioplayer;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1587707614_a7a00de2ba audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoRequest();
        audioplayer.prepareTrackInfoDialog();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        audioplayer.updateTrackInfoView();
        audioplayer.infoAvailable = true;
        audioplayer.showDialog(2);
    }
}
