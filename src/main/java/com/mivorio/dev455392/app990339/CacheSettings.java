package com.mivorio.dev455392.app990339;

import android.os.Environment;

/**
 * The cache's settings. The audio screens' cache is switched off in this app, so they neither keep
 * cached files nor restart queued downloads.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return false;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /**
     * The cache folder (AudioCacheMap.getCachePath) is on external storage, usable while mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
