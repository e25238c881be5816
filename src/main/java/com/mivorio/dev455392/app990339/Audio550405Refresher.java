package com.mivorio.dev455392.app990339;

final class Audio550405Refresher implements Runnable {

    final Audio550405 owner;
    final AudioItem item;

    Audio550405Refresher(Audio550405 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the track info dialog with only the item's title and description, clearing the
        // artist, album, year and shoutcast fields before showing it.
        owner.removeDialog(Audio550405.DIALOG_PROGRESS);
        owner.resetTrackInfo();
        owner.updateTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio550405.DIALOG_TRACK_INFO);
    }
}
