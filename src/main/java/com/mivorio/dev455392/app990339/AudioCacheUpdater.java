package com.mivorio.dev455392.app990339;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY into PATH in the cache map file AUDIO_CACHE_FILENAME
 * (the map in memory when there is one) and saves it. Replies SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.PATH");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setFileName(fromUri, new File(path).getName());
            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
            reply("SAVED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
