package com.mivorio.dev455392.app990339;

/**
 * Passes stream info and selected load failures for one item back to audio. Other failure codes
 * are dropped.
 */
final class TrackInfoListener
        implements AudioItemCallbacks.AudioItemListener {

    TrackInfoListener(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo si) {
        Audio555563.access$3300(audio, item, si);
    }

    @Override
    public final void onLoadFailed(String s, int i) {
        // Only error codes -3 and -1 keep the returned text
        if ((i == -3) || (i == -1)) {
            audio.lastBadHtml = s;
        }
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
