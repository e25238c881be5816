/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * stage is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through the static helpers. Outcomes are reported through
 * LocalBroadcastManager. A load reads a file through Playlist.Loader, treats it as stale when it
 * is too old, and on success publishes it into the static sharedPlaylist. Expand builds a new
 * playlist from that shared one plus four string-array resources, while save writes whatever
 * sharedPlaylist holds, so both need it filled first by a load, an expand or setSharedPlaylist.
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
 * As an IntentService, queued intents reach onHandleIntent one after another on a single worker
 * thread, while onStartCommand runs on the main thread when each intent arrives.
 */
public class Audio550401_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.action.SAVE";

    /**
     * Shared by load requests (file to read), expand requests (file to save to), save requests and
     * the loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast and request action names all begin with the getActionPrefix string, while the
     * extra keys use a shorter prefix without the "Audio550401." segment, so that prefix matches
     * actions but not extras.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * getStatus and saveStatus both use this preferences file and key, which lets status survive
     * after the service stops.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcasts read it;
     * broadcasts copy its name into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it applies to every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save, since savePlaylist replaces it, so cancel and
     * onDestroy act on whichever ran last.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;
    /**
     * Static, so it outlives the service instance for as long as the process runs; expand and save
     * read it instead of receiving a playlist in their intent.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio550401_PlaylistManager() {
        super("Audio550401_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app990339.Audio550401.PlaylistManager.";
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which applies only when the
     * age limit is above zero; without this extra the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio550401_PlaylistManager.ACTION_LOAD, null, context,
                Audio550401_PlaylistManager.class);
        i.putExtra(Audio550401_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio550401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service; it
     * returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Audio550401_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio550401_PlaylistManager.PREFS_KEY_STATUS)) {
            String statusStr = prefs.getString(Audio550401_PlaylistManager.PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio550401_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by writing its state directly, while the builder is
                    // stopped through its cancel method.
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so only a loader doing a load is
        // stopped here.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (Audio550401_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Audio550401_PlaylistManager.EXTRA_FILENAME);
                // The fallback is 24 * 60 * 60 * 1000 = 86,400,000 ms when the intent carries no
                // age extra.
                long maxAgeMillisecs = intent.getLongExtra(
                        Audio550401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // Both a missing and an empty filename end here; the error broadcast omits the
                // filename extra only when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so it overrides any status
                    // loadPlaylist set. For example, a FRESH load becomes CANCELLED_LOADING, yet
                    // AudioService has already been given the playlist and sharedPlaylist stays
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means the loader reported STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status travels in the not-loaded broadcast.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (Audio550401_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = Audio550401_PlaylistManager.sharedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    String filenameToSave = null;
                    // Each resource id defaults to 0 and is passed straight to getStringArray, so
                    // an expand request must supply all four ids.
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    boolean shouldSave = false;

                    filesResId = intent.getIntExtra(Audio550401_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent
                            .getIntExtra(Audio550401_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                            Audio550401_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            Audio550401_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameToSave = intent.getStringExtra(Audio550401_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(
                            Audio550401_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only an empty name turns saving off. A null name keeps the requested flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filenameToSave)) {
                        shouldSave = false;
                    } else {
                        shouldSave = saveAfterExpanding;
                    }

                    playlist = null;
                    // A cancel received before building starts returns at once, so no builder is
                    // created for this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field so onStartCommand and
                                // onDestroy can cancel it mid-build. It copies id, title and
                                // metadata from the source, while tracks come from the four
                                // resource arrays.
                                expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.author = sourcePlaylist.author;
                                    expander.ownerClassName = sourcePlaylist.ownerClassName;
                                    expander.infoUrl = sourcePlaylist.infoUrl;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Here only the builder's own flag is checked; a cancel flag set after the
                    // earlier check is seen only through the builder.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order on success is status EXPANDED, AudioService, broadcast, then the
                        // optional save, so the last stored status is SAVED or ERROR_SAVING when
                        // saving was requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastPlaylistExpanded
                        // then replaces sharedPlaylist with it, and that expanded one is what
                        // gets saved.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (shouldSave) {
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (Audio550401_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist currently holds; if nothing has been loaded or
                // expanded yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                playlist = Audio550401_PlaylistManager.sharedPlaylist;
                filename = intent.getStringExtra(Audio550401_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (Audio550401_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or failed or the loader
     * was cancelled, with the status set to match.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started rather than from when reading finished.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a limit of 86,400,000 ms and a file last modified 90,000,000
                    // ms before now, the age exceeds the limit and the result is STALE. A negative
                    // age, from a modification time later than now, is also treated as stale.
                    final long playlistAge = now - loader.lastModified;

                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name and an empty name are all rejected before any loader is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy sees this saving
            // loader, and onDestroy leaves it running while status is SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preferences are updated together, so in-process broadcasts and
     * out-of-service getStatus callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audio550401_PlaylistManager.PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio550401_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio550401_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // sharedPlaylist is set before sending, so a receiver that calls getSharedPlaylist on this
        // broadcast gets this playlist; the playlist must be non-null because its id is read.
        Audio550401_PlaylistManager.sharedPlaylist = playlist;
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audio550401_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing sharedPlaylist here is what makes the expanded playlist the one a later save
        // or expand works from.
        Audio550401_PlaylistManager.sharedPlaylist = playlist;
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio550401_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the one loadPlaylist set, for example STALE or NOT_FOUND, which lets
        // receivers tell the reasons apart.
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio550401_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio550401_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra names the failing stage, such as ERROR_LOADING or CANCELLED_EXPANDING,
        // and the filename and id extras are added only when they are non-null.
        intent.putExtra(Audio550401_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio550401_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio550401_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save request will work on,
     * without a load.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio550401_PlaylistManager.sharedPlaylist = playlist;
    }
}
