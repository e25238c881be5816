/*
 * Passes the first URL to TrackInfo.read with no asset, so the retriever reads the URL itself, and
 * hands the result, null when unreadable, to the callback.
 */
package com.mivorio.dev455392.app990339;

/** Reads the tags of a track at a URL. */
final class StreamMetadataTask extends AsyncLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(null, urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
