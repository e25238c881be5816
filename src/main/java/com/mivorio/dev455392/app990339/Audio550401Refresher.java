/*
 * A Runnable that swaps the metadata progress dialog for the track info dialog, filled only from
 * the item's title and description with every other field blank. Here refreshTrackDialog runs
 * before the fields are set, and showingTrackInfo is raised before showDialog.
 */
package com.mivorio.dev455392.app990339;

final class Audio550401Refresher implements Runnable
{
    Audio550401Refresher (final Audio550401 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog (Audio550399.DIALOG_METADATA);
        Audio550401.clearTrackInfo (this.owner);
        Audio550401.refreshTrackDialog (this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio550401.updateTrackFields (this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog (Audio550399.DIALOG_TRACK_INFO);
    }

    private final Audio550401 owner;
    private final AudioItem item;
}
