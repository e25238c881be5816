package com.mivorio.dev455392.app990339;

/** Receives the tags an AssetMetadataTask or StreamMetadataTask read, on the main thread; null if none. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
