package com.mivorio.dev455392.app990339;

/**
 * Passes stream info for one item back to audio. On a failure the dialog shows what the playlist
 * knows of the item, and only codes -3 and -1 mark its URL as bad.
 */
final class TrackInfoListener
        implements AudioItemListener {

    TrackInfoListener(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo si) {
        audio.showTrackInfo(item, si);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text
        if ((i == -3) || (i == -1)) {
            audio.lastBadHtml = s;
        }

        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
