package com.mivorio.dev455392.app990339;

final class Audio550405TrackInfoCallback implements TrackInfoCallback {

    final Audio550405 owner;
    final AudioItem item;

    Audio550405TrackInfoCallback(Audio550405 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes the progress dialog and opens the track info dialog with the item's title and
        // description. When info is null, artist, album and year become empty strings. The
        // shoutcast text is always cleared.
        owner.removeDialog(Audio550405.DIALOG_PROGRESS);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(Audio550405.DIALOG_TRACK_INFO);
    }
}
