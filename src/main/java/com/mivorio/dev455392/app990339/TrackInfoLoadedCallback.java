package com.mivorio.dev455392.app990339;

/**
 * Fills the track info fields from ti, then shows dialog 2.
 */
final class TrackInfoLoadedCallback
        implements TrackInfoCallback {

    TrackInfoLoadedCallback(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        Audio555563.access$5300(audio);
        // Title and description always come from the item, never from ti.
        audio.trackInfoTitle = item.title;
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio555563.access$5100(audio);
        // Set before showDialog so the flag is already true when dialog 2 is shown.
        audio.showingTrackInfo = true;
        Audio555563.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
