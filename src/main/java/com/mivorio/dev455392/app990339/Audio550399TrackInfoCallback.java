/*
 * Receives a track info lookup result and shows it in the owner's track info dialog. The progress
 * dialog is removed, and the owner's info fields are filled from the item and the result. The
 * fields are then pushed to the dialog, which is refreshed and shown.
 */
package com.mivorio.dev455392.app990339;

final class Audio550399TrackInfoCallback implements TrackInfoCallback
{
    Audio550399TrackInfoCallback (final Audio550399 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (final TrackInfo info)
    {
        this.owner.removeDialog (Audio550399.DIALOG_METADATA);
        Audio550399.clearTrackInfo (this.owner);
        this.owner.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }

        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio550399.updateTrackFields (this.owner);
        this.owner.showingTrackInfo = true;
        Audio550399.refreshTrackDialog (this.owner);
        this.owner.showDialog (Audio550399.DIALOG_TRACK_INFO);
    }

    private final Audio550399 owner;
    private final AudioItem item;
}
