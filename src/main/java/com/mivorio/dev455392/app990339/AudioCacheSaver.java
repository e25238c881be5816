package com.mivorio.dev455392.app990339;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the cache map AudioCacheService put under FILENAME to that file. Replies SAVED or ERROR with
 * the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheLoader {
    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService needs it; the channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
        try {
            AudioCacheService.getCache(fileName).save(this, fileName);
            reply("SAVED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
