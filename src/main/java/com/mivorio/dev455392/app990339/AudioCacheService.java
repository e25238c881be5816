/*
 * Keeps one in-memory AudioCacheMap of downloaded audio items as the current cache, named by
 * currentFileName. It coordinates helper services through local broadcasts: FileDownloader fetches
 * files, AudioCacheSaver and AudioCacheLoader write and read cache files, and AudioCacheUpdater
 * records downloads into a cache that is not current. Requests arrive as start intents in
 * onStartCommand or as direct calls on the bound controller methods. Each helper's reply reaches
 * one of the four inner receivers registered in onCreate, which updates the cache, rebroadcasts an
 * AudioCache event and clears the matching in-flight file name. Started downloads raise
 * foregroundCount and join pendingUrls, and their outcomes lower both; when the count reaches zero
 * the cache is saved if it changed and foreground mode ends.
 */
package com.mivorio.dev455392.app990339;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheController for bound clients, since onBind hands out a
 * ServiceBinder over this instance.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Caches by cache file name, static and so shared by every instance in the process; putCache
     * creates it lazily, so readers must allow for null, and a null cache is removed rather than
     * stored.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Number of downloads started by downloadWithOptions whose outcome has not arrived yet; the
     * service stays in the foreground while it is above zero, and decrementForeground clamps it at
     * zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so text set for one notification stays
     * until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download in flight, kept as null rather than an empty set, so checks go through
     * isPending, which handles the null set.
     */
    private Set<String> pendingUrls;

    /**
     * Millisecond times of the last confirmed save and the last cache change; both start at zero,
     * so hasChanged is false until a change is recorded.
     */
    private long lastSavedTime;
    private long lastChangedTime;
    /**
     * Name of the cache file the current cache belongs to; it stays empty until switchCurrentFile
     * sets it and is attached to each download and cancel request.
     */
    private String currentFileName = "";
    /**
     * A file name waiting to be loaded once the running save finishes; the saver receiver starts
     * that load and clears the name.
     */
    private String queuedFileName = "";
    /**
     * Name of the file whose plain load is in flight; used to match loader replies and to skip a
     * duplicate request, and emptied when its reply arrives.
     */
    private String loadFileName;
    /**
     * Same role as loadFileName, but for the save in flight.
     */
    private String saveFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional observer that cacheStatusListener forwards each status change to after broadcasting
     * it.
     */
    private StatusListener statusListener;

    //used for sending and receiving local broadcasts
    LocalBroadcastManager broadcastManager;

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE belongs to mergeCacheFile
     * and is handled on its own path; any other reply is matched against currentFileName or
     * loadFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                // A LOADED reply without a file name cannot be matched to any request, so it is
                // dropped.
                if ((fileName == null) || (fileName.length() <= 0)) {
                    return;
                }
                // Only a merge that actually took place counts as a change and is announced;
                // mergeAndRemoveCache returns false when nothing was merged.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndRemoveCache(fileName)) {
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // A plain load is applied only while its file is still current, and passing
                    // true merges the outgoing cache into the loaded one. loadFileName is cleared
                    // only after this call, so if no cache is found, the startLoading inside
                    // switchCurrentFile sees the same name and sends no second load.
                    switchCurrentFile(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // Marking the change makes the next saveIfChanged write the merged result back
                    // to the file.
                    lastChangedTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only matter for the load being tracked; clearing
                // loadFileName lets the same file be requested again.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                // For a merge request a missing file is flagged in preferences, so later
                // mergeCacheFile calls for that name return early.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                // Errors of merge requests are dropped silently; only the tracked plain load
                // reports one.
                if (!intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.MERGE_AND_DELETE", false) && (fileName != null) && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save named in saveFileName. Each outcome, whether
     * SAVED, CANCELLED or ERROR, ends that save and then starts any load queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app990339.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                if ((fileName != null) && fileName.equals(saveFileName)) {
                    // Only a confirmed save advances lastSavedTime, which keeps hasChanged false
                    // until the next change.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    saveFileName = "";
                    // With the save finished, a load that was queued behind it is started.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSavedTime unchanged, so hasChanged stays
                // true and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                if ((fileName != null) && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
                if ((fileName != null) && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to the current cache when its cache file
     * name is the current one or the current cache already has an item for the URL. A DOWNLOADED
     * event tagged with another cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is set to currentFileName when a request is sent; a different
            // value here means the current file has changed since, or the event is for another
            // cache.
            boolean isCurrent = (cacheFileName != null) && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev455392.app990339.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if (isCurrent || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URL joins pendingUrls so its later outcome is tracked; adding a URL that
                    // is already there changes nothing, since pendingUrls is a set.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a fresh if rather than an else-if, but after a DOWNLOADING event none of the
            // branches below match, so only one branch runs per event.
            if ("com.mivorio.dev455392.app990339.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if (isCurrent || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.TO_PATH");
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay fires once the file is in place; a cancelled PendingIntent is
                    // ignored so it cannot stop the bookkeeping that follows.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignored, the pending intent was cancelled
                            }
                        }
                    }
                    // Read before removePendingUrl, which would make isPending false; a download
                    // for the current file lowers the count even when its URL is not in the set.
                    boolean wasPending = isCurrent || isPending(fromUri);
                    removePendingUrl(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (wasPending) {
                        decrementForeground();
                    }
                }
                // A download tagged with another cache file is recorded through AudioCacheUpdater.
                // This also runs when the current cache happens to hold the URL, so both caches
                // are updated; the updater's later SAVED reply then finds the URL no longer
                // pending and does not lower the count a second time.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.TO_PATH");
                    if ((cacheFileName == null) || cacheFileName.isEmpty()) {
                        return;
                    }
                    if ((fromUri == null) || fromUri.isEmpty()) {
                        return;
                    }
                    if ((toPath == null) || toPath.isEmpty()) {
                        return;
                    }
                    // Copies all of the downloader's extras, including any AUTOPLAY flag and
                    // intent, and then sets the updater's own keys; KEY and PATH are also the
                    // names the updater receiver reads.
                    Intent updateIntent = new Intent("com.mivorio.dev455392.app990339.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    updateIntent.putExtra("com.mivorio.dev455392.app990339.extra.KEY", fromUri);
                    updateIntent.putExtra("com.mivorio.dev455392.app990339.extra.PATH", toPath);

                    // Started as a foreground service; Android then expects the started service to
                    // call startForeground soon after.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            } else if ("com.mivorio.dev455392.app990339.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                // Progress re-posts the notification id that startForeground used, so the ongoing
                // notification itself shows the file name and a bar of progress over size; for a
                // TO_PATH of "/c/a1.mp3" the text is "a1.mp3".
                if (isCurrent || currentCache.hasItem(fromUri)) {
                    long progress = intent.getLongExtra("com.mivorio.dev455392.app990339.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.mivorio.dev455392.app990339.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.TO_PATH");
                    String fileName = (toPath != null) ? getFileNameFromPath(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) size, (int) progress, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev455392.app990339.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                // A cancel leaves the item marked CANCELLED; the count drops only for a current or
                // pending request, matching the rise made when it started.
                if (isCurrent || currentCache.hasItem(fromUri)) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        decrementForeground();
                    }
                }
            } else if ("com.mivorio.dev455392.app990339.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if (isCurrent || currentCache.hasItem(fromUri)) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE");
                    // When the downloader supplies a message, the AudioCache ERROR broadcast
                    // carries it in its FILE extra; without one, broadcastError sends FILE as an
                    // empty string.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent bcast = new Intent();
                        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.ERROR");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache that was not current.
     * SAVED announces the download; every outcome releases the URL and its foreground count if the
     * URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app990339.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.PATH");
                // Autoplay is honoured here for replies that carry the flag and the intent.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            //ignored, the pending intent was cancelled
                        }
                    }
                }

                // The download is announced either way, but only a still-pending URL lowers the
                // count, so a URL already released by FileDownloaderReceiver is not counted twice.
                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    decrementForeground();
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementForeground();
                }
            } else if ("com.mivorio.dev455392.app990339.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementForeground();
                }
            }
        }
    }

    /**
     * Given to every AudioCacheMap created here; it reports each file removal by the map as a
     * DELETED broadcast, or a failure as an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created in the field initializer with the default capacity; onCreate keeps it unless it is
     * null or AudioCacheMap.EMPTY, and attaches cacheStatusListener there.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change counts as a cache change, so it advances lastChangedTime, which lets
     * saveIfChanged write later. It is then broadcast as STATUS_CHANGE and forwarded to
     * statusListener.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Capacity given to every AudioCacheMap constructed in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Starts AudioCacheSaver for fileName and records it in saveFileName. Only a repeat of the
     * save already running is skipped; a save under a different name replaces saveFileName, so the
     * receiver then ignores replies for the earlier save.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (fileName.equals(saveFileName)) {
            //already saving
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Puts the cache into the shared static map under the file name before the saver starts,
        // so getCache(fileName) returns the cache being saved.
        putCache(fileName, cache);
        saveIntent.putExtra("com.mivorio.dev455392.app990339.extra.FILENAME", fileName);
        saveFileName = fileName;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that same file is already loading. The reply
     * reaches AudioCacheLoaderReceiver, which applies it only if the file is still current by
     * then.
     */
    final void startLoading(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        if (fileName.equals(loadFileName)) {
            //already loading
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev455392.app990339.extra.FILENAME", fileName);
        loadFileName = fileName;
        startService(loadIntent);
        //the queued file is no longer queued once it is being loaded
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Each call raises the count and re-posts the one foreground notification, so several
     * downloads share a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ends foreground mode only after the last tracked download. Example: two started downloads
     * give a count of 2; the first outcome leaves 1 and the notification stays; the second reaches
     * 0, saves the cache if it changed and removes the notification. A count already at 0 goes to
     * -1 and is set back to 0.
     */
    private void decrementForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Stores the cache under key, or removes the entry when the cache is null; a null or empty key
     * is ignored, and the map is created on first use.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(key, cache);
            } else {
                caches.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, when no putCache has run yet, or when nothing is stored under
     * the key.
     */
    public static AudioCacheMap getCache(String key) {
        if ((key == null) || (key.length() <= 0) || (caches == null)) {
            return null;
        }
        return caches.get(key);
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash only when there
     * is no forward slash. For example "/a/b/song.mp3" gives "song.mp3", "dir\song.mp3" gives
     * "song.mp3", and "song.mp3" comes back unchanged.
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            return path.substring(lastSlash + 1);
        } else {
            return path;
        }
    }

    /**
     * Makes fileName current. An in-memory copy from the static map is reused and given this
     * service's listeners, and with save true the outgoing cache is merged into it first. Without
     * a copy, a new empty cache becomes current at once, is stored under fileName, and a load of
     * the file is requested to fill it.
     */
    private void switchCurrentFile(String fileName, boolean save) {
        //see if we have a copy of the current cache
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            newCache.statusListener = cacheStatusListener;
            currentCache = newCache;
            putCache(fileName, newCache);
            //start loading the cache
            startLoading(fileName);
        } else {
            //already in memory
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            //merge it with the one that is going away
            if (save && (currentCache != null) && (newCache != currentCache)) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        currentFileName = fileName;
    }

    private void addPendingUrl(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Removing the last URL sets the set back to null, which isPending treats as no pending
     * downloads.
     */
    private void removePendingUrl(String fromUrl) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUrl);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    final boolean isPending(String fromUrl) {
        if (pendingUrls == null) {
            return false;
        }
        if (fromUrl == null) {
            return false;
        }
        return pendingUrls.contains(fromUrl);
    }

    /**
     * True only when a change was recorded after the last confirmed save; the two zero times at
     * start give false.
     */
    private boolean hasChanged() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Reads the flag set by markNotFound; returns false for an empty name or when no flag was ever
     * stored.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        boolean notFound;
        // Flags live in the "AudioCacheService" preferences under "notfound_" plus the file name.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + fileName, false);
        } else {
            notFound = false;
        }
        return notFound;
    }

    /**
     * Sets the flag that makes mergeCacheFile skip this file from now on; apply writes it to disk
     * in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean("notfound_" + fileName, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Handles a finished merge load. Returns false and changes nothing for an empty name, the
     * current file's own name, or a file with no cache in the static map. Otherwise the loaded
     * cache takes in the current one and becomes current. The merged file's disk copy and map
     * entry are then removed, and the file is flagged so it is not merged again.
     */
    private boolean mergeAndRemoveCache(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        if (fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap oldCache = getCache(fileName);
        if (oldCache == null) {
            //file not in memory, do nothing
            return false;
        }
        if (oldCache != null) {
            //merge it with cache from memory
            oldCache.deleteListener = deleteListener;
            oldCache.statusListener = cacheStatusListener;
            // mergeFrom is called on the loaded cache with the outgoing current cache as source,
            // so the loaded cache object is the one that survives.
            if ((oldCache != currentCache) && (currentCache != null)) {
                oldCache.mergeFrom(currentCache);
            }
            currentCache = oldCache;
            //keep the merged cache under the current file name
            putCache(currentFileName, currentCache);
        }
        //delete the cache file
        File file = getFileStreamPath(fileName);
        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs through FileDeleteTask, and its result is not used.
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean wasDeleted) {
                }
            }).execute(path);
        }
        //mark file as not found
        markNotFound(this, fileName);
        //clear the cache associated with the file
        if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
            // The separate entry is dropped because its contents now live in the current cache,
            // stored under currentFileName.
            caches.remove(fileName);
        }
        return true;
    }

    /**
     * Called from decrementForeground and onDestroy; writes the current cache under
     * currentFileName only when hasChanged is true.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCacheFile(currentFileName);
        }
    }

    /**
     * These setters act on the current cache and do nothing once onDestroy has cleared it.
     */
    public void updateProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void updateItemProgress(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public void setItemFlag(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED all carry the URL in FROM_URI and the
     * local file path in TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.DOWNLOADING");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * SAVED, LOADED and CANCELLED carry the cache file name in FILENAME.
     */
    private void broadcastSaved(String fileName) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sends the status as its enum name, which a receiver can turn back into the enum with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.STATUS_CHANGE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.STATUS", status.name());
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILE", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Both error broadcasts share one action: broadcastError leaves FILE empty, while
     * broadcastErrorMessage sets FILE to the URL and adds ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILE", "");
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev455392.app990339.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE", message);
        bcast.putExtra("com.mivorio.dev455392.app990339.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Builds the quiet, ongoing progress notification once, on the audio_cache channel created in
     * onCreate; later callers change its text and progress on this same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service, which is how clients reach
        // the controller methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast and notification managers are set up first because the receivers
        // registered below and any later notification depend on them.
        super.onCreate();
        //get reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get an instance of the Notification manager
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0: Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration or badge keeps the progress notification
            // quiet, and VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally made a cache already; it is replaced only when null
        // or the shared EMPTY instance, and either way it gets cacheStatusListener.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            //create and/or assign caching structure
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        //listen for downloader events
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null; onDestroy unregisters it
            // and sets the field back to null.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev455392.app990339.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev455392.app990339.AudioCacheSaver.broadcast.SAVED");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheSaver.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheSaver.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, actionFilter);
                // With saveFileName empty, SAVED, CANCELLED and ERROR replies are ignored until
                // startSaving names a file.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.LOADED");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheLoader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, actionFilter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev455392.app990339.AudioCacheUpdater.broadcast.SAVED");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheUpdater.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev455392.app990339.AudioCacheUpdater.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, actionFilter);
            }
        }
    }

    /**
     * Both callbacks only defer to Service; nothing is freed or saved on low memory or on task
     * removal.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stops the receivers first, then saves any unsaved change, then detaches the listeners and
     * drops the current cache. Controller calls made after this find no cache and return their
     * empty results.
     */
    @Override
    public void onDestroy() {
        //stop listening for downloader events
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentCache is still set, because startSaving puts that object into the
        // static map for the saver.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the start intent's action. START and SET_ITEM only start the service, and the
     * other actions map onto the methods below. START_NOT_STICKY means Android does not restart
     * the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app990339.AudioCache.action.START")) {
            //nothing to do
        } else if (action.equals("com.mivorio.dev455392.app990339.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
            // A missing FILENAME falls back to the current file; if both are empty, startSaving
            // returns without saving.
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is requested regardless of changes; with it, only
            // when hasChanged is true.
            if (!intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) {
                saveCacheFile(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev455392.app990339.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FILENAME");
            // The same fallback applies to loading; an empty result makes startLoading return
            // without a request.
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals("com.mivorio.dev455392.app990339.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if (action.equals("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT");
            downloadWithOptions(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev455392.app990339.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The object saved is always the current cache, whatever name is given; SAVE_CACHE may pass a
     * name other than currentFileName.
     */
    private void saveCacheFile(String fileName) {
        startSaving(fileName, currentCache);
    }

    //Interface methods
    public void changeFile(String fileName) {
        // Switches the current cache to fileName. With no current file yet, the in-memory cache is
        // merged into any stored copy. Otherwise the old cache is stored in the static map and
        // saved first, and the switch passes false, so nothing is merged. If the service has no
        // cache at all, it switches straight away.
        if (fileName.length() > 0) {
            //only do if currently initialized
            if (currentCache != null) {
                //if no change in current file name do nothing
                if (fileName.equals(currentFileName)) {
                    return;
                }
                //no current file yet, merge the in-memory cache into the new one
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                //save the current one
                saveCurrent();
            }
            //switch to new file
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Returns false when nothing can be deleted: no cache, an empty URL, CacheSettings.isAvailable
     * false, or no file recorded for the URL. Otherwise it returns true at once and the outcome
     * arrives later as a DELETED or error broadcast. A recorded file already gone from disk just
     * resets the item to not downloaded and READY, and an empty recorded path changes nothing but
     * still returns true.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (currentCache == null) {
            return false;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (!CacheSettings.isAvailable()) {
            return false;
        }
        if (!currentCache.hasFile(fromUri)) {
            return false;
        }
        final String path = currentCache.getFilePath(fromUri);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean wasDeleted) {
                        // Only a real delete resets the item; on failure the item keeps its
                        // downloaded state.
                        if (wasDeleted) {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public boolean downloadFile(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached, or a download was sent;
     * returns false for no cache, an empty URL, or CacheSettings.isAvailable false. Example: a URL
     * whose recorded file exists, with overwrite false, is set READY and announced as
     * ALREADY_IN_CACHE, and its autoplay intent is sent at once without any download.
     */
    public boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL is accepted without a second request, before the other checks; isPending
        // returns false for null.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache == null) {
            return false;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (!overwrite && currentCache.hasFile(fromUri)) {
            String path = currentCache.getFilePath(fromUri);
            File file = new File(path);
            // A recorded file that is missing from disk falls through to a new download.
            if (file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                if (autoplay && (autoplayIntent != null)) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        //ignored, the pending intent was cancelled
                    }
                }
                return true;
            }
        }
        // Checked only after the in-cache case, so an existing file is still served when this is
        // false.
        if (!CacheSettings.isAvailable()) {
            return false;
        }
        // Raises the foreground count only for a download that starts; its reply lowers it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        //mark the item as queued
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Creates the cache directory if it is missing, before a path inside it is handed to the
        // downloader.
        File cacheFile = new File(currentCache.getCachePath());
        cacheFile.mkdirs();
        // The file name is recorded on the item before getFilePath reads the item's path for
        // TO_PATH.
        String fileName = currentCache.createFileName(fromUri);
        currentCache.setFileName(fromUri, fileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", currentCache.getFilePath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", autoplay);
        // Tagged with the current file name, which FileDownloaderReceiver compares with
        // currentFileName to decide which cache a reply belongs to.
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.OVERWRITE", overwrite);
        // Asks the downloader for audio types through ACCEPT_HEADER and lists text/html in
        // UNACCEPTABLE_MIME_TYPES.
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev455392.app990339.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // The URL is marked pending only after the service is started; a second call for the same
        // URL then returns at the isPending check.
        addPendingUrl(fromUri);
        return true;
    }

    /**
     * Sends CANCEL to FileDownloader only for a QUEUED or DOWNLOADING item; the item's state and
     * the foreground count change later, when FileDownloaderReceiver gets the CANCELLED reply.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache == null) {
            return;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        CacheItem.Status status = currentCache.getStatus(fromUri);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            Intent cancelIntent = new Intent("com.mivorio.dev455392.app990339.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.mivorio.dev455392.app990339.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    public String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        } else {
            return "";
        }
    }

    /**
     * Without a cache, returns CacheItem.createEmpty rather than null.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        } else {
            return CacheItem.createEmpty();
        }
    }

    /**
     * Answers with hasItem, that is, whether the current cache holds an entry for the URL at all.
     */
    public boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        } else {
            return false;
        }
    }

    public boolean hasFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasFile(fromUri);
        } else {
            return false;
        }
    }

    public String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Stores the current cache under its file name in the static map, so switchCurrentFile can
     * find it again later, and then saves it.
     */
    private void saveCurrent() {
        putCache(currentFileName, currentCache);
        saveCacheFile(currentFileName);
    }

    /**
     * Requests a load of another cache file to be merged into the current one. It skips the
     * current file and any name flagged as not found; both a finished merge and a missing file set
     * that flag, so later calls for the name return early here.
     */
    public void mergeCacheFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (isNotFound(this, fileName)) {
            return;
        }
        if (fileName.equals(currentFileName)) {
            return;
        }
        // Merge loads are not recorded in loadFileName, so they neither block a plain load nor are
        // blocked by one.
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev455392.app990339.extra.FILENAME", fileName);
        loadIntent.putExtra("com.mivorio.dev455392.app990339.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }
}
