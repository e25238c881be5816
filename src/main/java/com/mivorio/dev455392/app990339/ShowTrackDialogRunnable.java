package com.mivorio.dev455392.app990339;

/**
 * Shows dialog 2 with only the item's title and description. Every fetched field is blanked.
 */
final class ShowTrackDialogRunnable
        implements Runnable {

    ShowTrackDialogRunnable(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio555563.access$5300(audio);
        Audio555563.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio555563.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
