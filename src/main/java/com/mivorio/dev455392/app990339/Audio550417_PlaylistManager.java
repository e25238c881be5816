/*
 * Runs playlist work on the IntentService worker thread, handling one queued intent at a time:
 * LOAD reads a playlist file through Playlist.Loader, EXPAND rebuilds the current playlist with
 * tracks from string-array resources, and SAVE writes the current playlist back to a file. Results
 * go out as local broadcasts whose actions are the prefix plus a broadcast suffix. The static
 * currentPlaylist links the steps: a successful load or expand stores into it, and later expand
 * and save requests read it, so EXPAND and SAVE need a prior load or a setCurrentPlaylist call.
 * Each status change is written to private preferences so the static is* checks can read it from
 * other components. Cancel requests are acted on in onStartCommand, ahead of the queue.
 */
package com.mivorio.dev455392.app990339;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists in the background.
 */
public class Audio550417_PlaylistManager extends IntentService {
    // Actions
    public static String getActionPrefix() {
        // Broadcast actions are this prefix followed by one of the suffixes below, so the
        // load-success action is the prefix followed by broadcast.PLAYLIST_LOADED.
        return "com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening to
     * long; it is the age limit when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Set in onCreate and used by every broadcast helper, so results are delivered only to
     * receivers inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before those calls. Read from the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread in onHandleIntent
     * between steps, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * PREF_STATUS.
     */
    private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev455392.app990339.Audio550417.PlaylistManager";

    //----------------------------------------------------------------------------------------------
    // Preferences keys
    //----------------------------------------------------------------------------------------------
    private static final String PREF_STATUS = "STATUS";

    /**
     * Creates an intent that makes this service load the specified playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550417_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
        // maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loader of the latest load or save; savePlaylist replaces it with one wrapping the playlist
     * to write, and the main thread reads it in onDestroy and onStartCommand to cancel it.
     */
    private volatile Playlist.Loader loader;

    /**
     * Builder of the latest expand, kept so a cancel request on the main thread can stop it during
     * the build.
     */
    private volatile Playlist.Builder expander;

    public Audio550417_PlaylistManager() {
        super("Audio550417_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loader and builder if still active
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isRunning() || loader.isPending())) {
            // A loader used for saving is left alone (status SAVING), so stopping the service does
            // not cut off a write; only a load still running or pending is marked cancelled.
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand in a null intent when the service is restarted, so nothing is
        // done then.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default 24-hour limit applies; createLoadIntent passes 0,
                // which skips the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING; when it is null, the
                // error broadcast carries no filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel from onStartCommand can arrive while
                    // load runs; the flag, a cancelled loader or a cancelled builder each turns
                    // the result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so receivers that call getCurrentPlaylist
                                // already see the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancel; status
                            // then holds the reason set there, such as STALE or NOT_FOUND, and
                            // goes out as the status extra.
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the build works on one playlist even if
                // setCurrentPlaylist replaces the static meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                // Kept so the error broadcasts below can name the playlist even when nothing was
                // built.
                final String currentId = current.id;

                // Each id defaults to 0 when its extra is missing; the four arrays read from them
                // are handed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag true and no
                // filename saveAfterExpanding is true, savePlaylist rejects the null name, and the
                // result is ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before the build stops here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        /*
                         * Retrieve arrays from string resources
                         */
                        expander = new Playlist.Builder(current.id, current.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The builder starts from the current playlist's id and title and
                            // copies its other metadata, so the expanded playlist keeps them and
                            // gains the tracks from the resource arrays.
                            expander.author = current.author;
                            expander.ownerClassName = current.ownerClassName;
                            expander.infoUrl = current.infoUrl;
                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during the build wins over a built playlist, which is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                } else if (expanded != null) {
                    // Order matters: status first, then AudioService is told, currentPlaylist is
                    // replaced, and only then come the expanded broadcast and the optional save,
                    // so the save writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    if (expanded != null) {
                        broadcastManager.sendBroadcast(i);
                    }
                    // Save if requested.
                    if (saveAfterExpanding) {
                        // Save success or failure is reported by savePlaylist's own broadcasts,
                        // after the expanded broadcast has gone out.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Loads playlist for specified file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null unless the file loads, is neither cancelled nor failed, and passes the age
        // check.
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // now is taken before load, so time spent loading does not add to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check age of last-modified date and if stale, refuse to load
                    long age = now - loader.lastModified;
                    // Age is measured from the loader's lastModified. With the default limit, a
                    // file modified 25 hours ago gives age 90,000,000 > 86,400,000, so status is
                    // STALE and null is returned; a lastModified in the future gives a negative
                    // age and is STALE too. With maxAgeMillis 0 any age passes.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Playlist most recently loaded or expanded, if any
    static private Playlist currentPlaylist = null;

    /**
     * Reads the persisted status rather than the field, so callers with any ContextWrapper can
     * check it without a service instance; EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on; the field is static, so it is
     * shared by all service instances and callers in the process.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Handles cancel requests right away, before any queued work runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
        // so a cancel reaches the worker's loader and builder while they run.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loader and builder if active
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on here and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves specified playlist to specified file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, and a thrown IOException all fall through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; since status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and broadcast below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(final String filename, final String id) {
        // The status extra carries the current status field, so callers set the status first;
        // filename and id are added only when non-null.
        Intent i = new Intent();
        i.setAction(getActionPrefix() + BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(Audio550417_PlaylistManager.getActionPrefix() + Audio550417_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(Audio550417_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the next step runs and
        // readStatus in another component sees it.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }
}
