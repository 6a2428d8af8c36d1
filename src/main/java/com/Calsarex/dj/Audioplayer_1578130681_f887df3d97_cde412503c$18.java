package com.Calsarex.dj;

/**
 * Fallback path that shows dialog 2 with only the item's title and location.
 */
final class Audioplayer_1578130681_f887df3d97_cde412503c$18 implements Runnable
{
    final Audioplayer_1578130681_f887df3d97_cde412503c activity;

    final AudioItem item;

    Audioplayer_1578130681_f887df3d97_cde412503c$18(Audioplayer_1578130681_f887df3d97_cde412503c activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audioplayer_1578130681_f887df3d97_cde412503c.access$5300(this.activity);
        // Unlike the listener path, this call comes before the info fields and trackInfoReady are
        // set.
        Audioplayer_1578130681_f887df3d97_cde412503c.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1578130681_f887df3d97_cde412503c.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
