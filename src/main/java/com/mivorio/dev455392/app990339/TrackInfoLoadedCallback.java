package com.mivorio.dev455392.app990339;

/**
 * Fills the track info fields from info, then shows dialog 2.
 */
final class TrackInfoLoadedCallback
        implements TrackInfoCallback {

    TrackInfoLoadedCallback(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The title comes from info when it has one, else from the item; the description always
        // from the item.
        audio.trackInfoTitle = (info != null) && (info.title != null) && (info.title.length() > 0)
                ? info.title : item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before showDialog so the flag is already true when dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.scrollTrackInfoToTop();
        audio.showDialog(2);
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
