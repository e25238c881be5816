/*
 * A background service that loads, expands and saves playlists, one queued intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through the static helpers without binding. The last loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE work on. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or builder, because a
 * queued intent only reaches onHandleIntent after the current work ends.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio550399_PlaylistManager extends IntentService
{
	/**
	 * IntentService needs a public no-argument constructor, and the string names its worker
	 * thread.
	 */
	public Audio550399_PlaylistManager()
    {
        super("Audio550399_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies a limit
	 * above 0.
	 */
	static Intent newLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio550399_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when loading is cancelled, fails, is stale, is missing or cannot be read.
     * Cancel leaves the caller's LOADING status in place; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMilliseconds)
    {
	    Playlist playlist = null;
	    // Kept in a field so that onStartCommand and onDestroy can mark it cancelled from another
	    // thread.
	    this.loader = new Playlist.Loader();
	    if (this.loader != null) {
		    try {
			    // The time is taken before the load, so a slow read does not add to the measured
			    // age.
			    final long now = System.currentTimeMillis();
			    this.loader.load(this, filename);
			    if (!this.loader.isCancelled() && !this.loader.isFailed()) {
				    final long age = now - this.loader.lastModified;
				    // A negative age means the file's time is ahead of the clock, and it counts as
				    // stale too. Example: a limit of one day (86,400,000 ms) and an age of
				    // 90,000,000 ms give STALE and a null result, so the caller broadcasts
				    // NOT_LOADED.
				    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					    setStatus(PlaylistStatus.STALE);
					    return playlist;
				    }
				    playlist = this.loader.getPlaylist(this);
				    setStatus(PlaylistStatus.FRESH);
				    // AudioService gets the playlist before the LOADED broadcast is sent.
				    AudioService.onPlaylistLoaded (playlist);
			    }
			    else if (this.loader.isFailed()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
			    }
		    } catch (FileNotFoundException e) {
			    // FileNotFoundException is a subclass of IOException, so it must be caught first
			    // to report NOT_FOUND.
			    setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
	    }
	    return playlist;
    }

	/**
	 * Reads the status written by whichever service instance ran last, so it survives the service
	 * stopping, and returns UNKNOWN if nothing was stored. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			String strStatus = prefs.getString (PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf (strStatus);
		}
		return status;
	}

	/**
	 * The prefix for the action and broadcast names; the extra keys and the preference file name
	 * are spelled out in full instead.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app990339.Audio550399.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives the service instance and is shared with the static getters
	 * and with the EXPAND and SAVE branches.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These predicates read shared preferences on each call, not the instance field.
	 */
	static boolean isExpanding (ContextWrapper service)
	{
		return getStatus(service) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper service)
	{
		final PlaylistStatus status = getStatus (service);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper service)
	{
		final PlaylistStatus status = getStatus (service);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader also does saving, so a save under way is not cancelled when the service is
		// destroyed. Only the loader's state flag is changed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		// IntentService can hand over a null intent, and that intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals (action)) {
			// LOADING is set first and is replaced by the outcome status once loading ends.
			setStatus (PlaylistStatus.LOADING);
			final String filename		= intent.getStringExtra (EXTRA_FILENAME);
			// Intents without the extra get a one-day limit; newLoadIntent always sends 0.
			final long maxAgeMilliseconds = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename != null && !"".equals (filename)) {
				final Playlist pls = loadPlaylist (filename, maxAgeMilliseconds);
				
				// Any of the three cancel signals wins over a loaded result, so a playlist read
				// just before cancelling is not broadcast.
				if (this.cancelled == true || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					// Broadcast 'cancelled'
					broadcastError (filename, null);
				}
				else if (pls != null) {
                    // Broadcast 'LOADED'
					broadcastPlaylistLoaded (pls, filename);
				}
				else
					broadcastPlaylistNotLoaded (filename);
			}
			else {
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
			}
		}
		else if (ACTION_EXPAND.equals (action)) {
			setStatus (PlaylistStatus.EXPANDING);
			// EXPAND works on the current playlist, so a LOAD or an earlier EXPAND must have set
			// it.
			final Playlist pls = currentPlaylist;
			if (pls == null) {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
				return;
			}
			final String playlistId = pls.id;
			// The four ids must name string-array resources. The default of 0 names none, and
			// getStringArray throws NotFoundException for an unknown id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty name. A null filename passes this test
			// and is then refused by savePlaylist with ERROR_SAVING.
			final boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist result = null;
			if (this.cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pls.id);
				return;
			}
			else {
				final Resources res = getResources();
				if (res != null) {
					// The builder is kept in a field so that a CANCEL can reach it. It starts from
					// the current playlist's id and title, and the remaining metadata is copied
					// across before tracks are added.
					this.expander = new Playlist.Builder (pls.id, pls.title);
					if (this.expander != null)
					{
						final String[] files = res.getStringArray (filesResId);
						final String[] titles = res.getStringArray (titlesResId);
						final String[] descriptions	= res.getStringArray (descriptionsResId);
						final String[] types = res.getStringArray (trackTypesResId);
						this.expander.author = pls.author;
						this.expander.ownerClassName = pls.ownerClassName;
						this.expander.infoUrl = pls.infoUrl;
						this.expander.description = pls.description;
						this.expander.imageUrl = pls.imageUrl;
						
						result = this.expander.addTracks (files, titles, descriptions, types).build();
					}
				}
			}
			// This is checked after build, so a cancel during building is reported as cancelled
			// even when a playlist came back.
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlistId);
			}
			else if (result != null) {
				setStatus (PlaylistStatus.EXPANDED);
				// The service is notified with the expanded playlist. The broadcast carries it
				// too and makes it current.
				AudioService.onPlaylistExpanded (result);
                // Broadcast 'EXPANDED'
				broadcastPlaylistExpanded (result);
				// When saving, the status moves on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING, with a second broadcast.
				if (saving)
					savePlaylist (result, filename);
			}
			else {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals (action)) {
			// SAVE writes the current playlist; if there is none, savePlaylist reports
			// ERROR_SAVING.
			setStatus (PlaylistStatus.SAVING);
			final Playlist pls = getCurrentPlaylist();
			savePlaylist (pls, intent.getStringExtra (EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals (action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
		setStatus (PlaylistStatus.SAVING);
		// A fresh Loader wraps the playlist and replaces the field, which is why onDestroy skips
		// cancelling it while the status is SAVING.
		this.loader = new Playlist.Loader (playlist);
		if (this.loader == null)
			return;
		try
		{
			this.loader.save (this, filename);
			setStatus (PlaylistStatus.SAVED);
			// Broadcast 'SAVED'
			broadcastPlaylistSaved (filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * The field feeds the status extra of broadcasts, while the preference is what getStatus reads
	 * in other components.
	 */
	private void setStatus (final PlaylistStatus status)
	{
		this.status = status;
		putStatus (PREF_KEY_STATUS, status);
	}

	private void putStatus (final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString (key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded (final Playlist playlist, final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction (ACTION_BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// Sending LOADED also makes this playlist current, as the EXPANDED broadcast does.
		currentPlaylist = playlist;
		broadcast.putExtra (EXTRA_FILENAME, filename);
		broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast (broadcast);
	}

	private void broadcastPlaylistNotLoaded (final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction (ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		broadcast.putExtra (EXTRA_STATUS, this.status.name());
		broadcast.putExtra (EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast (broadcast);
	}

	private void broadcastPlaylistExpanded (final Playlist playlist)
	{
		Intent broadcast = new Intent();
		broadcast.setAction (ACTION_BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast (broadcast);
	}

	private void broadcastPlaylistSaved (final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction (ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra (EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast (broadcast);
	}

	/**
	 * Load and save errors carry the filename, and expand errors carry the playlist id. When there
	 * is no current playlist to expand, neither extra is added.
	 */
	private void broadcastError (final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction (ACTION_BROADCAST_ERROR);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra (EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast (broadcast);
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals (action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach the work that onHandleIntent is doing right now.
				this.cancelled = true;
				// doesn't matter if it's loading or expanding
				if (this.loader != null) {
					this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, which then reaches the empty CANCEL branch.
		return super.onStartCommand (intent, flags, startId);
	}

	static final String ACTION_LOAD						= getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE						= getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME					= "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS						    = "com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev455392.app990339.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED	    = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED	    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED		    = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR			        = getActionPrefix() + "broadcast.ERROR";

	static final String PREFS_NAME						        = "com.mivorio.dev455392.app990339.Audio550399.PlaylistManager";
	static final String PREF_KEY_STATUS					        = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by CANCEL and never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	
}
