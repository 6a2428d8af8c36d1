/*
 * Fills the player's track-info fields when metadata arrives and shows dialog 2. It first removes
 * dialog 3 and stops the pending request. It takes the title and description from the item, and
 * artist, album and genre from the result, or empty strings when the result is null, and always
 * clears the comment. The view is updated and infoAvailable set before the dialog is prepared and
 * shown.
 */
package com.Calsarex.dj;

final class TrackInfoCallback implements MetadataListener
{
    final Audioplayer_1587707614_a7a00de2ba audioplayer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1587707614_a7a00de2ba audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult trackInfoResult)
    {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoRequest();
        audioplayer.infoTitle = item.title;
        if (trackInfoResult != null)
        {
            audioplayer.infoArtist = trackInfoResult.artist;
            audioplayer.infoAlbum = trackInfoResult.album;
            audioplayer.infoGenre = trackInfoResult.genre;
        }
        else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        audioplayer.updateTrackInfoView();
        audioplayer.infoAvailable = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
