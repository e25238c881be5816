package com.mivorio.dev455392.app990339;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of a track in the app's assets (opened with openFd); closes the descriptor after. */
final class AssetMetadataTask extends AsyncLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        return TrackInfo.read(assets[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
