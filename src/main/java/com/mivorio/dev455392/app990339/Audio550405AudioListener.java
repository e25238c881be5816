package com.mivorio.dev455392.app990339;

/**
 * onShoutcastInfo passes the fetched info on together with the item it was requested for.
 */
final class Audio550405AudioListener implements AudioItemListener {

    final Audio550405 owner;
    final AudioItem item;

    Audio550405AudioListener(Audio550405 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // The URL is kept only for NO_STATUS_LINE and BAD_URL. Every error closes the progress
        // dialog with a message.
        if (errorCode == ShoutcastInfoTask.NO_STATUS_LINE || errorCode == ShoutcastInfoTask.BAD_URL) {
            owner.lastBadUrl = url;
        }
        owner.runOnUiThread(new Audio550405ErrorToast(owner));
    }
}
