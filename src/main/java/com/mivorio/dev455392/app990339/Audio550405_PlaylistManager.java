/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can read progress
 * without a running instance. A successful load or expand replaces the static currentPlaylist,
 * which later expand and save requests read. It also goes to AudioService. Cancel requests are
 * caught in onStartCommand, on the main thread, so they can flag work that is already running on
 * the worker.
 */
package com.mivorio.dev455392.app990339;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550405_PlaylistManager extends IntentService {
	static private final String ACTION_PREFIX =
		"com.mivorio.dev455392.app990339.Audio550405.PlaylistManager";
	static public final String EXTRA_PREFIX =
		"com.mivorio.dev455392.app990339.PlaylistManager";
	/**
	 * readStatus and saveStatusPref both use this one preferences file, so the status written by
	 * the service is the status the static helpers see.
	 */
	static private final String PREFS_NAME = ACTION_PREFIX;

	/**
	 * Shared by all instances and static callers, and it outlives the service; EXPAND and SAVE act
	 * on whatever it holds at that moment.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Once set by a cancel request it is never cleared, so every later LOAD or EXPAND in the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader so cancellation can reach it; savePlaylist also replaces it
	 * with a saving loader.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Holds the most recent builder so onStartCommand and onDestroy can cancel an expansion in
	 * progress.
	 */
	private volatile Playlist.Builder expander;

	static private final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	static private final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	static public final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR =
		BROADCAST_PREFIX + ".ERROR";

	static public final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/** String extra containing the filename associated with the
	  * playlist. If the LOAD action is being processed, the filename
	  * will be the playlist's corresponding file. If the SAVE action
	  * is being processed, the filename will be the file where the
	  * playlist should be saved.
	  */
	static public final String EXTRA_FILENAME =
		EXTRA_PREFIX + ".extra.FILENAME";
	/** Int extra containing the string-array resource ID of the
	  * track files, for expansion actions.
	  */
	static public final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + ".extra.FILES_RES_ID";
	/** Int extra containing the string-array resource ID of the
	  * track titles, for expansion actions.
	  */
	static public final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	/** Int extra containing the string-array resource ID of the
	  * track descriptions, for expansion actions.
	  */
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	/** Int extra containing the string-array resource ID of the
	  * track types, for expansion actions.
	  */
	static public final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/** String extra containing the playlist's ID. */
	static public final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/**
	 * Boolean extra for EXPAND; it is honoured only when the FILENAME extra is not the empty
	 * string.
	 */
	static public final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name, which lets receivers tell STALE, NOT_FOUND, errors and
	 * cancellations apart.
	 */
	static public final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";

	static private final String PREF_STATUS = "STATUS";

	static public String getActionPrefix() {
		// Appends the dot, so a caller adding "action.LOAD" builds exactly ACTION_LOAD.
		return ACTION_PREFIX + '.';
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio550405_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Each of these checks reads the persisted status, not the instance field, so it works from
	 * any context.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context baseContext,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
			baseContext, Audio550405_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist, so a loaded file is
		// accepted whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		// When the key is missing, the result stays UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS))
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return retVal;
	}

	public Audio550405_PlaylistManager() {
		super("Audio550405_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the save, so it is left alone and only a load in progress is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day.
			final long maxAgeMilliseconds = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);
			// An empty or missing filename fails at once with ERROR_LOADING and no playlist id.
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Cancellation wins over the load result, even when a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcast = new Intent();

				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			} else if (playlist != null) {
				Intent broadcast = new Intent();

				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast is sent, so receivers calling
				// getCurrentPlaylist get the new one.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist root = getCurrentPlaylist();
			Playlist expanded = null;

			if (root == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String rootPlaylistId = root.id;
			// Missing resource id extras default to 0, and those are passed straight to
			// getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, so savePlaylist then takes its null branch and
			// reports ERROR_SAVING.
			final boolean shouldSave = !"".equals(filename) &&
				intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rootPlaylistId);
				return;
			} else if (root != null) {
				final Resources resources = getResources();

				if (resources != null) {
					// The builder keeps the root's id and title, and the lines below copy the rest
					// of the root's metadata onto it before tracks are added.
					expander = new Playlist.Builder(root.id, root.title);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions =
							resources.getStringArray(descriptionsResId);
						String[] trackTypes =
							resources.getStringArray(trackTypesResId);

						expander.description = root.description;
						expander.imageUrl = root.imageUrl;
						expander.author = root.author;
						expander.ownerClassName = root.ownerClassName;
						expander.category = root.category;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// Cancellation is checked after build, so a cancel during addTracks discards even a
			// finished result.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rootPlaylistId);
			} else if (expanded != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist is replaced by it
				// just below.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast for the same reason as
					// after a load.
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
						expanded.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (shouldSave) {
					savePlaylist(expanded, filename);
				}
				return;
			}
			// Reached when resources were null or the build produced no playlist.
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, rootPlaylistId);
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			/* Cancellation is handled in onStartCommand(). */
		}
	}
	
	/**
	 * The worker may be busy, so a cancel is handled here before it is queued; super still queues
	 * it, and it then reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service stops, onDestroy cancels again any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, after setting the
	 * matching status; only a fresh playlist is returned and passed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist retVal = null;

		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent in load does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					retVal = null;
					if (loader.isFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long lastModifiedAgeMilliseconds =
						now - loader.lastModified;

					// For example, with now 10,000, lastModified 2,000 and a limit of 5,000, the
					// age is 8,000, which is over the limit, so the file is STALE; a negative age,
					// from a time later than now, also counts as stale.
					if (maxAgeMilliseconds > 0
							&& (lastModifiedAgeMilliseconds < 0
								|| lastModifiedAgeMilliseconds > maxAgeMilliseconds))
					{
						updateStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					}
				}
			} catch (final FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				// An IOException other than FileNotFoundException, which is caught above, becomes
				// ERROR_LOADING.
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	private void savePlaylist(final Playlist playlist,
			final String filename)
	{
		if (playlist == null || filename == null
				|| "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, which is why onDestroy skips loader cancellation while saving.
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * The field feeds the broadcast extras; the preference feeds readStatus in other components.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastError(final String filename,
			final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so updateStatus must run before this is called.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(final String name, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {
			return;
		}

		editor.putString(name, status.name());
		// commit writes synchronously, so a readStatus call right after this sees the new value.
		editor.commit();
	}
}
