package com.mivorio.dev455392.app990339;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** A track's tags, as Android's MediaMetadataRetriever reads them from its file; a tag it lacks is null. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the asset, or else of the URL; null when the retriever cannot read the source. */
    static TrackInfo read(AssetFileDescriptor asset, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException e) {
                // nothing is left to read
            }
        }
    }
}
