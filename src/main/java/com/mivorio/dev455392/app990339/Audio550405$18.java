package com.mivorio.dev455392.app990339;

final class Audio550405$18 implements Runnable {

    final Audio550405 this$0;
    final AudioItem val$a;

    Audio550405$18(Audio550405 audio550405, AudioItem audioItem) {
        this$0 = audio550405;
        val$a = audioItem;
    }

    @Override
    public final void run() {
        // Fills dialog 2 with only the item's title and description, clearing the artist, album,
        // year and shoutcast fields before showing it.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.updateTrackInfoView();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
