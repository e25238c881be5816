package com.mivorio.dev455392.app990339;

/**
 * onShoutcastInfo passes the fetched info on together with the item it was requested for.
 */
final class Audio550405$16 implements AudioItemListener {

    final Audio550405 this$0;
    final AudioItem val$a;

    Audio550405$16(Audio550405 audio550405, AudioItem audioItem) {
        this$0 = audio550405;
        val$a = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        this$0.onTrackInfoLoaded(val$a, result);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // The HTML is kept only for response codes -3 and -1. Every error closes the progress
        // dialog with a message.
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            this$0.lastBadHtml = html;
        }
        this$0.runOnUiThread(new Audio550405$19(this$0));
    }
}
