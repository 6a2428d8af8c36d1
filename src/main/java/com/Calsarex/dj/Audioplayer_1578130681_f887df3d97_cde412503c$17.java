/*
 * Fills the activity's track-info fields for one item when metadata arrives, then opens dialog 2.
 * It first removes dialog 3 and stops the pending request, then takes artist, album and genre from
 * the result, or blanks them on a null result. Title and location always come from the item and
 * the comment is always cleared; all fields are set and the view updated before
 * prepareTrackInfoDialog and showDialog run.
 */
package com.Calsarex.dj;

final class Audioplayer_1578130681_f887df3d97_cde412503c$17 implements MetadataListener
{
    final Audioplayer_1587707614_a7a00de2ba activity;

    final AudioItem item;

    Audioplayer_1578130681_f887df3d97_cde412503c$17(Audioplayer_1587707614_a7a00de2ba activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result)
    {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;

        if (result != null)
        {
            this.activity.infoArtist = result.artist;
            this.activity.infoAlbum = result.album;
            this.activity.infoGenre = result.genre;
        }
        else
        {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        this.activity.updateTrackInfoView();
        this.activity.infoAvailable = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
