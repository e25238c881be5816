package com.mivorio.dev455392.app990339;

/**
 * Passes stream info for one item back to audio. On a failure the dialog shows what the playlist
 * knows of the item, and only NO_STATUS_LINE and BAD_URL mark its URL as bad.
 */
final class TrackInfoListener
        implements AudioItemListener {

    TrackInfoListener(Audio555563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the URL
        if ((errorCode == ShoutcastInfoTask.NO_STATUS_LINE) || (errorCode == ShoutcastInfoTask.BAD_URL)) {
            audio.lastBadUrl = url;
        }

        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }

    private final Audio555563 audio;
    private final AudioItem item;
}
