package com.mivorio.dev455392.app990339;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file FILENAME and hands the map to AudioCacheService through putCache. Replies
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE); the
 * service does any merging. Base of the saver and the updater, which reply the same way.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            reply("LOADED", intent);
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }

    /**
     * Broadcasts this service's result, e.g. AudioCacheLoader.broadcast.LOADED.
     */
    final void reply(String result, Intent request) {
        Intent outgoingIntent = new Intent(getClass().getName() + ".broadcast." + result);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoingIntent);
    }
}
