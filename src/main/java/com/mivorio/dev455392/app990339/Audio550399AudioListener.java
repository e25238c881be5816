package com.mivorio.dev455392.app990339;

/**
 * Passes Shoutcast metadata for one item to its owner and records failing URLs in
 * owner.lastBadUrl.
 */
final class Audio550399AudioListener implements AudioItemListener
{
    Audio550399AudioListener (final Audio550399 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo (final ShoutcastInfo info)
    {
        this.owner.showTrackInfo (this.item, info);
    }

    @Override
    public final void onError (final String url, final int errorCode) {
        // only these two error codes mark the url as bad
        if (errorCode == ShoutcastInfoTask.NO_STATUS_LINE ||
            errorCode == ShoutcastInfoTask.BAD_URL)
            this.owner.lastBadUrl = url;
        // the lookup is over: the progress dialog goes, with a word why
        Audio550399.clearTrackInfo (this.owner);
        this.owner.handler.post (new Audio550399ErrorToast (this.owner));
    }

    private final Audio550399 owner;
    private final AudioItem item;
}
