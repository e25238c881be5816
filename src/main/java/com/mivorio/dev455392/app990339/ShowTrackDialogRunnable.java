/*
 * Shows audio's track info dialog using only what the playlist item supplies: removes dialog 3,
 * resets and scrolls the track info, takes title and description from item, blanks the other
 * fields, marks track info as showing, then shows dialog 2.
 */
package com.mivorio.dev455392.app990339;

final class ShowTrackDialogRunnable
        implements Runnable {

    ShowTrackDialogRunnable(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.scrollTrackInfoToTop();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
