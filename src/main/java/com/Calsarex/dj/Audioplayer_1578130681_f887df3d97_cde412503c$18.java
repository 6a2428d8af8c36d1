/*
 * Shows dialog 2 for one item without metadata: it removes dialog 3, stops the pending request,
 * and fills only the title and location.
 */
package com.Calsarex.dj;

final class Audioplayer_1578130681_f887df3d97_cde412503c$18 implements Runnable
{
    final Audioplayer_1587707614_a7a00de2ba activity;

    final AudioItem item;

    Audioplayer_1578130681_f887df3d97_cde412503c$18(Audioplayer_1587707614_a7a00de2ba activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        // Unlike the listener path, this call comes before the info fields and infoAvailable are
        // set.
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        // Artist, album, genre and comment are blanked, the same as a null result in the metadata
        // listener.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        this.activity.updateTrackInfoView();
        this.activity.infoAvailable = true;
        this.activity.showDialog(2);
    }
}
