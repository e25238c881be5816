/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action string, with extras carrying the file name, resource ids and
 * flags. A loaded or expanded playlist is kept in the static loadedPlaylist, which later EXPAND
 * and SAVE requests read, so one of those needs a prior load, expand or setLoadedPlaylist call.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus and is… helpers. Outcomes go
 * out as local broadcasts carrying the file name, playlist id or status name. A CANCEL intent is
 * caught in onStartCommand, which raises a flag, marks the active loader and expander cancelled
 * and stops the service; onHandleIntent checks those marks after each long step.
 */
package com.mivorio.dev455392.app990339;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the worker thread while onStartCommand and onDestroy run on the main
 * thread, so the fields they share are volatile and writes on one thread are seen on the other.
 */
public class Audio555563_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by callers through getLoadedPlaylist and setLoadedPlaylist;
     * onHandleIntent replaces it after a successful, uncancelled load or expand.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The expander for the current EXPAND request, kept so that a CANCEL or onDestroy can call
     * cancel() on it while it builds.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * The loader for the current LOAD or SAVE; onStartCommand and onDestroy set its state to
     * CANCELLED directly.
     */
    private volatile Playlist.Loader playlistLoader;
    /**
     * Written only by a CANCEL intent and only to true, so once set, every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name, and onDestroy reads it so that a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions and broadcast names all start with the getActionPrefix string; onHandleIntent and
     * onStartCommand compare actions with equals, so any other action is ignored.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the status under the STATUS key; readStatus
     * and putStatus must use the same pair.
     */
    private static final String PLAYLIST_SHARED_PREFERENCES_ID = "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four extras carries a string-array resource id; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand also needs a non-empty EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio555563_PlaylistManager() {
        super("Audio555563_PlaylistManager");
    }

    // Builds an intent that loads the playlist from the given file.
    static Intent createLoadIntent(Context ctx, String fileName) {
        // Explicit intent aimed at this service, so once started it reaches onHandleIntent with
        // ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio555563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Set the max age to 0 to indicate that no cache time exist and the playlist file
        // is always loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist from the given file.
    // returns
    //        playlist - The newly loaded playlist, or null if it was stale, cancelled or could not be read.
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null on every path that does not reach getPlaylist, so the caller treats null as
        // not loaded and leaves status to explain why.
        Playlist playlist = null;
        // create a loader to load the playlist file
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {

                // Taken before load, so the age compares the file's modification time with the
                // time the request started, not the time reading finished.
                long now = System.currentTimeMillis();

                // Loads synchronously on the worker thread; a CANCEL that arrives meanwhile marks
                // this loader cancelled, and the check below picks that up.
                playlistLoader.load(this, fileName);

                // nothing to read if the loader was cancelled or failed
                if (playlistLoader.isCancelled()
                        || playlistLoader.isFailed()) {
                    // A cancelled load leaves status as LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }


                // A max age of zero or less skips the freshness check, which is how
                // createLoadIntent forces a load; a LOAD intent without the extra uses one day.
                if (maxAgeMillisecs > 0) {
                    // Example: now 10,000, lastModified 4,000 and max age 5,000 give an age of
                    // 6,000, which is over the limit, so the result is STALE; a negative age, from
                    // a timestamp later than now, is also treated as stale.
                    long playlistAge = now - playlistLoader.lastModified;
                    if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist; // stale playlist; leave status set to STALE
                    }
                }

                // read the playlist from the file
                playlist = playlistLoader.getPlaylist(this);

                // Set before the callback, so anything that reads the stored status during it sees
                // FRESH.
                setStatus(PlaylistStatus.FRESH);

                // Called before onHandleIntent checks for cancellation, so it can run for a load
                // that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last committed status, so any component with a context can check it whether or not
     * the service is running; if nothing is stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * Static because the static constants above call it while the class initialises.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.";
    }

    /**
     * Lets other classes set the playlist that EXPAND and SAVE read, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Save the argument playlist to the specified fileName
    private void savePlaylist(Playlist playlist, String fileName) {

        // Bad input fails before SAVING is recorded, so pollers never see SAVING for a request
        // that cannot run; a null file name is left out of the error broadcast.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // While SAVING is stored, isSavingOrExpanding reports true and onDestroy leaves the loader
        // running.
        setStatus(PlaylistStatus.SAVING);

        // Built around the playlist to write, unlike the empty loader used for loading.
        playlistLoader = new Playlist.Loader(playlist); // create a loader that writes the playlist

        if (playlistLoader != null) {
            try {

                // Status becomes SAVED and the broadcast is sent only if this returns without
                // throwing.
                playlistLoader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change in this class passes through here, which keeps the field and the stored
     * copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process that are
     * registered for BROADCAST_PLAYLIST_SAVED get it.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before the caller
     * goes on to its next step or broadcast; if no preferences or editor are available, the status
     * lives only in the field.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFERENCES_ID,
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * All failures share one action, so receivers learn which operation failed from the status
     * name; the file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it needs no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD or EXPAND request is in progress, judged from the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a SAVE, or the expand that may come before one, is in progress, judged from the
     * stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once because every broadcast uses it; onCreate runs before any onHandleIntent
        // call, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished loading or expanding
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so an unfinished write is not interrupted; otherwise a pending
            // or running loader is marked CANCELLED.
            if ((playlistLoader != null)
                    && (playlistLoader.isPending()
                    || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if ((playlistExpander != null)
                && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one after another in the order they were started; a null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before validation, so pollers see LOADING as soon as the request is
                // picked up.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist file older than one day counts as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING, and no loader is
                // created.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Returns null for a missing, stale, failed or cancelled load, with the reason
                    // left in status.
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Note that newPlaylist will be null if it not loaded
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null && playlistExpander.isCancelled()))) {
                        // Cancellation takes precedence over the result: even a playlist that
                        // loaded is not stored or announced, and FRESH is overwritten.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getLoadedPlaylist gets the new playlist.
                                loadedPlaylist = newPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding and isLoadingOrExpanding report true for the whole
                // build.
                setStatus(PlaylistStatus.EXPANDING);

                /* The loaded playlist is expanded with the tracks described by
                 a set of string array resources.
                 */
                Playlist masterPlaylist = loadedPlaylist;

                String playlistId = null;

                boolean saveAfterExpanding;

                Playlist newPlaylist = null;

                // Expanding needs a playlist from an earlier load, expand or setLoadedPlaylist
                // call.
                if (masterPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = masterPlaylist.id;
                    // A missing extra reads as 0, which getStringArray rejects with
                    // Resources.NotFoundException because no resource has that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Only save if the filename isn't empty and the save flag is set
                    String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving whatever the flag is; a null name passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING after the expand
                    // has succeeded.
                    saveAfterExpanding = !"".equals(saveTo)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A CANCEL received before this request started makes it return without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    } else {
                        if (masterPlaylist != null) {
                            // get the app's resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // instantiate a playlist expander
                                playlistExpander = new Playlist.Builder(
                                        masterPlaylist.id,
                                        masterPlaylist.title);
                                if (playlistExpander != null) {
                                    // extract the string arrays from the resource file
                                    String[] filePaths = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copies the master's author, owner class, description,
                                    // category and image onto the builder, whose constructor took
                                    // only the id and title.
                                    playlistExpander.author = masterPlaylist.author;
                                    playlistExpander.ownerClassName = masterPlaylist.ownerClassName;
                                    playlistExpander.description = masterPlaylist.description;
                                    playlistExpander.category = masterPlaylist.category;
                                    playlistExpander.imageUrl = masterPlaylist.imageUrl;

                                    // build the expanded playlist

                                    newPlaylist = playlistExpander.addTracks(
                                            filePaths,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }


                    // A cancel from onStartCommand or onDestroy during the build takes precedence
                    // over a playlist that was built.
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            final Playlist expandedPlaylist = newPlaylist;
                            // Receives the expanded playlist. loadedPlaylist still refers to the
                            // master at this call.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced after the AudioService callback and before the
                                // broadcast, so receivers see the expanded playlist through
                                // getLoadedPlaylist.
                                loadedPlaylist = newPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saves the expanded playlist just built; the save's own SAVED or
                            // error broadcast follows the EXPANDED one.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveTo);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; if no playlist is loaded or
                // the file name is empty, it becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio555563_PlaylistManager.loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancel action signals
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as the intent arrives, before it is queued, so the cancel
            // reaches work already running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Signal the loader tasks to terminate
                if (playlistLoader != null) {
                    // set the loader state directly
                    playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                // The expander is cancelled through its own method, while the loader's state is
                // assigned directly.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on to be queued; if it reaches onHandleIntent, it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
