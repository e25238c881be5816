package com.mivorio.dev455392.app990339;

final class Audio550405$17 implements TrackInfoCallback {

    final Audio550405 this$0;
    final AudioItem val$a;

    Audio550405$17(Audio550405 audio550405, AudioItem audioItem) {
        this$0 = audio550405;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 and opens dialog 2 with the item's title and description. When info is
        // null, artist, album and year become empty strings. The shoutcast text is always cleared.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoView();
        this$0.showDialog(2);
    }
}
