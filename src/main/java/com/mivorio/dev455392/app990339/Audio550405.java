/*
 * Runs an audio playlist screen: it gets a playlist, lists its tracks in a RecyclerView, and
 * controls playback by sending play, pause, stop, next and previous intents to a bound
 * AudioService. A playlist that can expand is loaded or expanded by the
 * Audio550405_PlaylistManager service. That service answers with broadcasts, and
 * PlaylistManagerReceiver uses them to swap in the new list and sync it with the audio service;
 * any other playlist is built at once from resource arrays. Broadcasts from the audio service move
 * the seek bar, times, title and play/pause buttons, but only while the service holds this
 * screen's playlist. Shuffle and repeat modes are stored in shared preferences and written to both
 * the local and the service playlists. A per-track context menu sets a track as a ringtone,
 * notification or alarm sound after permission steps, shares it, or opens a track info dialog; the
 * selection handler also accepts cache, play, pause, stop and reset actions.
 */
package com.mivorio.dev455392.app990339;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and its own item-click and context-menu
 * source for PlaylistAdapter, so those events arrive in onClick, onItemClick and
 * onCreateContextMenu below.
 */
public class Audio550405 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * These request codes are also the values held in permissionRequestCode. handleWritePermission
	 * and onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm sound
	 * types of RingtoneManager.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and, if the
	 * grant was given, goes on with the stored sound request.
	 */
	private static final int REQUEST_SET_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs, built in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog runs the lookup and then gives way to the track info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ThemeHelper parentResolver = new MivorioActivity.ThemeHelper();
	/**
	 * Set from a toolbar swatch in onToolbarSwatchReady and used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, saved across recreation under "StatusText". Several paths
	 * compare it with the no_track string to decide whether a stopped state blanks the title or
	 * keeps the placeholder.
	 */
	private String statusText;

    /**
     * The sound request waiting on a permission step and its track row; -1 in both means none.
     * Dialogs, the settings screen and the permission callback read these after the call that set
     * them has returned, and each path resets both to -1 once the request is done or dropped.
     */
    private int   permissionRequestCode = -1;
    private int   permissionTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType  playerType = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast: its text is replaced and it is shown again, so mode
     * messages do not each need a new toast.
     */
    private Toast         toast = null;
	/**
	 * Control colours, replaced by applyThemeColors from the theme or the toolbar swatch.
	 * controlColor marks active controls and an active shuffle or repeat; accentTint marks the
	 * inactive shuffle and repeat states.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true when
	 * bindService is called, so onStart does not bind twice and onStop unbinds even if the
	 * connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each flag gates its context menu entry in onCreateContextMenu and is checked again in
	 * onContextItemSelected before the action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Show the share button on the action bar
	 */
	private boolean shareOnActionBar = true;

	/**
	 * Kept only while the refresh item is in the menu. While it is null, showRefreshProgress
	 * cannot expand it and defers through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * then starts it. Saved across recreation so a refresh running during rotation still shows
	 * progress.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable when the
     * list is loaded or expanded.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
	/**
	 * When true and no autoplay track is pending, onServiceConnected and refreshList start track 0
	 * and then clear the flag.
	 */
	private boolean reloadPending;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * A live stream whose URL equals this skips the stream-server query in onPrepareDialog. Saved
     * and restored with the instance state. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadUrl;

	/**
	 * The display rotation when the screen was created.
	 */
	private int displayRotation = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Row to play once playlist and service are both ready, -1 for none. refreshList resets it
	 * even when it declines to play, for example while the service is playing some other list.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The list on screen. onServiceConnected may replace it with the service's own instance of the
	 * same playlist, and PlaylistManagerReceiver replaces it with a loaded or expanded list.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects, since the entry belongs to that service.
	 */
	private AudioCacheController selectedCacheEntry;

	/**
	 * View references found lazily by the setters below; onStop clears seekBar and trackTitleView
	 * so the next start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate fills it from AdTypeResolver.resolve; it is passed to
	 * AdTypeResolver.getLabel to make the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Receivers are registered with it in onStart and unregistered in onStop, so the broadcasts
	 * stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Builds the "listening to" text: the title, then album, artist and year in parentheses with
	 * empty ones skipped, then the path for URL items. For example, title "Song", artist "Band",
	 * year "1999" and no album give "Song (Band, 1999)". With no title only the path is used. A
	 * null item, or one with no title and no path, gives an empty text.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year has text;
				// otherwise the title stands alone.
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder(title).append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ").append(artist);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}
				if (item.isRemote()) {
					// The space is added only if the title has text.
					if (title.length() > 0) title += " ";
					title += item.url;
				}
				description = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}

		// An empty description gives an empty result rather than a bare listening_to text, so
		// callers can tell nothing was found and use their own fallback label.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

    /**
     * Stores the request first, because the dialog and permission callbacks run after this method
     * returns and read only the fields. Without storage permission it asks for it, showing an
     * explanation dialog first when the platform says one is due. With permission already held it
     * applies the sound at once.
     */
    private void handleWritePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio550405.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog gives this one listener to both buttons, so any
                            // button other than OK drops the pending request.
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    // Passes the stored code so onRequestPermissionsResult gets it
                                    // back and can map it to a sound type.
                                    ActivityCompat.requestPermissions(Audio550405.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;

								case AlertDialog.BUTTON_NEGATIVE:
								default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				);
				return;
            } else {
                // No explanation is needed, so the system prompt opens at once; its answer arrives
                // in onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(Audio550405.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        } else {

            // Permission is already held, and permissionRequestCode equals requestCode here. A
            // code outside the three sound requests matches no case, and only the reset below
            // runs.
            switch (permissionRequestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back to
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis
     * is sent as the MAX_AGE_MILLISECS extra: onCreate passes 0 when track info is pending, and
     * otherwise a day, 24 × 60 × 60 × 1000 = 86,400,000 ms, as onRestart also does.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.action.LOAD", null,
            this, Audio550405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", "Audio550405_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Ends a live-stream info lookup: the pending lookup is cleared at once, and the dialog swap
	 * is posted through handler. The posted step removes the progress dialog, fills the track info
	 * fields and shows DIALOG_TRACK_INFO.
	 */
	void onTrackInfoLoaded(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcast = "";
					removeDialog(Audio550405.DIALOG_PROGRESS);
					// Compared by identity with the empty() sentinel, so only a real reply adds the
					// stream status block.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						// When the stream reports a current song, the title becomes the item
						// title, a blank line, then the song title; otherwise it is the item title
						// alone.
						String nl = System.getProperty("line.separator");
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + nl + nl + shoutcastInfo.getSongTitle() : audioItem.title;
						// Any nonzero status reads as online; the lines that follow give current
						// and unique listeners, peak, maximum and bitrate, one line each.
						shoutcast = getString(
							shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(
								R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Stream lookups supply no artist, album or year, so these are emptied and
					// applyTrackInfo hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog so that onPrepareDialog fills the views through
					// applyTrackInfo.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(audioItem.url);
				}
			});
		}
	}

	/**
	 * Contents of the track info dialog. They are saved in onSaveInstanceState and read back in
	 * onCreate, so an open dialog shows the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched and the lookup running for it. pendingItem is saved
	 * across recreation; the progress dialog's cancel listener and onDestroy cancel pendingTask.
	 */
	AudioItem pendingItem;
	AsyncLoader pendingTask;

	/**
	 * Falls back in order: the stored preference, then this playlist, then the service, then
	 * SEQUENTIAL. readShufflePref already yields SEQUENTIAL when nothing has been stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = readShufflePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}


	/**
	 * Writes the mode to the local and the service playlists, retints the button, stores the mode
	 * under PLAYLIST_MODE and shows any non-empty message. Switching to SHUFFLE shuffles the local
	 * list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String message) {
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled as well when there is no local list or its order
				// differs from the local one after shuffling; an order that already matches is
				// kept.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				// commit writes at once and blocks, so a read right after this sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with controlColor. SEQUENTIAL and any other
	 * value put back the plain shuffle icon, dim it with accentTint and return early, skipping the
	 * shared tint at the end.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE:
					color = controlColor;
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same fallback chain as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode result = readRepeatPref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Unlike shuffle, the service gets the mode through its own setRepeatMode call instead of a
	 * field on its playlist; the local list, the indicator and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		updateRepeatIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Each case picks the repeat or repeat-one icon and a colour. The tint after the switch is the
	 * one left on the view: controlColor for ONE_TRACK and ALL_TRACKS, accentTint for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentTint;

					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Mode preferences live in one named file shared by every instance of this screen. The list
	 * position lives in the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app990339.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if a stored name matches no constant.
	 */
	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			int index = savedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible and the layout manager
	 * returns -1. With a playlist it also saves the player state and the current track. Runs in
	 * onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (savedPrefs != null) {
				final SharedPreferences.Editor editor = savedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True while the track info dialog is up. Its OK and cancel handlers clear it, and it is saved
	 * across recreation so onPrepareDialog refills the views.
	 */
	boolean showingTrackInfo;

	/**
	 * Keys under which onSaveInstanceState and onCreate store and read the dialog and lookup
	 * state.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_URL = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Made while the activity is constructed, which is on the main thread, so posted work can
     * touch views; used to post the dialog swap and the error toast.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateControls();
			if (audioService != null && isPlayingThisPlaylist()) {
				boolean isPaused = audioService.getState() == AudioService.State.Paused;
				if (isPaused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// After every hand-over or adoption, startIndex is set to 0 and resume is
						// turned off.
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				}
				// A pending autoplay row takes priority over a pending reload; either one is
				// cleared after a single playTrack call.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			// Indicators are refreshed even when no playlist is ready yet, through the fallback
			// chain of the getters.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
    };

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * On connect it points the cache service at audio_cache.dat and merges this screen's
	 * Audio550405_cache.dat into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio550405_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			selectedCacheEntry = null;
		}
	};

	/**
	 * Toggles the current time view on each tick while playback is paused. stopTimeBlink must
	 * follow so the view is not left hidden.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Applies the stored visibility, then flips the flag, so each tick swaps the view.
				// stopTimeBlink does not reset the flag, so a new blink may start with the view
				// either shown or hidden.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Stops and shows the time only when the time view is known; with no view there is nothing to
	 * restore.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each run reads the position from the service, moves the bar and the time text, and runs
	 * again after 1000 ms only while the service is playing, so the loop ends on its own after a
	 * pause or stop. A position of -1 is passed to the bar unchanged, where SeekBar clamps it to
	 * its minimum, and the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));

					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

		}
	};

    /**
     * True for any non-null URL other than lastBadUrl. With lastBadUrl null, every non-null
     * URL counts as new.
     */
    private boolean isNewUrl(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}

    /**
     * The first call creates the toast with empty text; later calls only change its text and show
     * it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio550405.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share positiveClickListener, which tells them apart by its which argument;
     * cancelListener covers a dismissal with no button, such as back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener,
    								 DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .setNegativeButton(android.R.string.cancel, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this) : true;
    }

	/**
	 * The device counts as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
	 * missing manager also counts as a phone.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Stores the request, then offers to open the system screen where this package can be granted
	 * write-settings access. The answer returns to onActivityResult under
	 * REQUEST_SET_WRITE_SETTINGS, which goes on with the storage permission step.
	 */
	private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev455392.app990339"));
                            startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
        );
    }

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.resetShuffleSeed();
				// Index matching runs only when the service list differs from the list on screen.
				// A service list for another playlist entirely makes the method return with
				// nothing handed over.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service list's own index is trusted only while it still points at the
					// item the service reports as current. Otherwise the item is looked up in the
					// new list, first with indexOf and then by URL. For example, if the service is
					// at index 3 but that item sits at row 5 of the new list, row 5 is chosen.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service already held a list, even when
				// the lists match.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service held no list at all, which hands over the new one
			// unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The gate for most UI updates: the service's playlist must be the same playlist as the one
	 * shown, by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Pause shows only when the service is playing this playlist; in every other case play shows.
	 * When both views exist, exactly one is visible.
	 */
	private void updatePlayButtons(boolean playing) {
        boolean play = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved title stays in step.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * -1 takes the control colour from the primary colour of the toolbar theme; any other value is
	 * used as given. With -1 and no toolbar theme, controlColor keeps its earlier value, at first
	 * 0xDFFFFFFF. accentTint is the dimmed form of controlColor when a toolbar theme exists, and
	 * equal to it otherwise. The shuffle and repeat indicators get accentTint; play, pause, prev,
	 * next and the three texts get controlColor.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
				controlColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		} else {
			controlColor = textColor;
		}
		accentTint = controlColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			final Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
			accentTint = ThemeUtils.getDimmedIconColor(themedContext, controlColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackNameView = (TextView) findViewById(R.id.track_title);
		if (trackNameView != null) {
			trackNameView.setTextColor(controlColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(controlColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(controlColor);
		}
	}

	/**
	 * Adds nothing for an out-of-range position. Track info needs a real item at that row, and the
	 * ringtone entry also needs hasPhoneService, so devices reporting PHONE_TYPE_NONE do not see
	 * it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the track position, as
	 * onCreateContextMenu adds them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = true;
		int trackIndex = menuItem.getItemId();
		// An item id of -1 does not name a track row and goes to the superclass.
		if (trackIndex != -1) {
			int groupId = menuItem.getGroupId();

            switch (groupId) {
				case 1: // ringtone
                    if (ringtoneEnabled) {
                        // From API 23, without the write-settings grant, the settings screen comes
                        // first and the storage step follows in onActivityResult; with the grant,
                        // the storage step runs now.
                        if (canWriteSettings()) {
                            handleWritePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
					break;
				case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
					break;
				case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
					break;
				case 4: // share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String descriptionText = describeItem(audioItem);
								// When the item yields no text, the share text falls back to a
								// label made from accentColor.
								if (descriptionText.length() == 0) {
									descriptionText = getString(R.string.listening_to, AdTypeResolver.getLabel(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, descriptionText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
	        	case 6: // track info
                    if (playlist != null) {
                       	AudioItem audioItem = playlist.getItem(trackIndex);
                       	if (audioItem != null) {
		    				// The lookup itself starts in onPrepareDialog for DIALOG_PROGRESS,
		    				// which reads pendingItem.
		    				pendingItem = audioItem;
		    				showDialog(DIALOG_PROGRESS);
                       	}
            		}
					break;
                case 11: // cache and play
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(trackIndex);
                		// Only items that can be downloaded and are not live streams can be
                		// cached.
                		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                			// PendingIntents with equal intents and the same request code resolve
                			// to one shared object whose extras stay as first set, so each one
                			// here gets a new code from IdGenerator.
                			int requestId = IdGenerator.next();
                			Playlist currentPlaylist = playlist;

                			String path = item.url;
                			String title = item.title;

							Intent intent = new Intent("com.mivorio.dev455392.app990339.audio.action.PLAY", null, this, AudioService.class);
    						intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", trackIndex);
    						intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
    						if (currentPlaylist != null) {
    							intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_ID", currentPlaylist.id);
    						}
							intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_MANAGER_PREFIX", Audio550405_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev455392.app990339.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio550405_PlaylistManager.createLoadIntent(this, "Audio550405_playlist.json");
							// The play intent carries, as a PendingIntent, the manager's load
							// intent for this screen's playlist file.
							intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
    						if (playIntent == null) {
    				    		Toast
    				    			.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
    				    			.show();
    						} else {
    				    		// Uses the bound cache service when connected. Otherwise it starts
    				    		// the service with a DOWNLOAD intent that carries the same URL,
    				    		// autoplay flag and play intent.
    				    		if (audioCacheService != null) {
    				    			audioCacheService.downloadWithOptions(path, false, true, playIntent);
    				    		} else {
			                		Intent downloadIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				    			downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", path);
    				    			downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", true);
    				    			downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT", playIntent);
    				    			startService(downloadIntent);
    				    		}
								getEventName();
								getActivityTitleForAnalytics();
    						}
                		}
                	}
                	break;
                case 12: // cache file
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", item.url);
								intent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
                	}
                	break;
                case 13: // remove cached file
                	// Case 13 acts only while the cache service is bound; case 19 below falls back
                	// to a DELETE intent.
                	if (playlist != null && audioCacheService != null) {
                		AudioItem item = playlist.getItem(trackIndex);
                		if (item != null) {
                			audioCacheService.deleteCachedFile(item.url);
                		}
                	}
                	break;
				case 14:
				case 15:
					// play/resume
					playTrack(trackIndex);
					getEventName();
                    getActivityTitleForAnalytics();
					break;
            	case 16: // pause
            		if (audioService != null && playlist != null) {
            			// Pause and stop act only when the chosen row is the current track of the
            			// playlist the service is on.
            			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
            				audioService.startIndex = 0;
            				audioService.setResumePlayback(false);
            				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            				startService(pauseIntent);
            			}
					}
            		break;
            	case 17: // stop
            		if (audioService != null && playlist != null) {
            			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
            				audioService.startIndex = 0;
            				audioService.setResumePlayback(false);
            				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            				startService(stopIntent);
            			}
            		}
            		break;
                case 18: // reset progress
                	if (audioService != null && playlist != null) {
						boolean notifyNeeded = false;
            			// On the current track the service seeks to 0 and, if bound, the cache
            			// progress is zeroed. On any other row only the cache progress is zeroed,
            			// and only with the cache service bound. The list is redrawn when either
            			// case ran.
            			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
            				audioService.startIndex = 0;
            				audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
							}
							notifyNeeded = true;
            			} else if(audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
							notifyNeeded = true;
						}
            			if (notifyNeeded) {
            				RecyclerView.Adapter adapter = recyclerView.getAdapter();
            				if (adapter != null) {
            					adapter.notifyDataSetChanged();
            				}
            			}
					}
					break;
                case 19: // discard cached file
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(trackIndex);
                		if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", item.url);
								startService(intent);
							}
                		}
                	}
                	break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }

		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list and restores dialog and refresh state, then gets the
        // playlist. A list that can expand is requested from the manager service, unless a load or
        // expand is already running. Any other list is built from resource arrays and shown at
        // once.
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio550405_activity_title);

		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout instead of giving the view a new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that item changes never change its own size, so it can skip relayout
		// of itself.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AdTypeResolver.resolve(this);
		}

        boolean hasTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Audio550405.SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(Audio550405.LAST_BAD_URL);
		    pendingItem = savedInstanceState.getParcelable(Audio550405.GETTING_TRACK_INFO);
            // An open dialog or an unfinished lookup counts as track info, which makes the later
            // load use a max age of 0.
            hasTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(Audio550405.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio550405.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio550405.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio550405.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio550405.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Audio550405.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio550405.TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		final Intent intent = getIntent();
		if (intent != null) {

			// -1 means no autoplay. The value is consumed by onServiceConnected or refreshList, and
			// a screen made anew from its saved state has already acted on it.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);

		}

		/*
		 * Create our playlist.
		 */

		reloadPending = false;
		// If a load or expand is already running, no new request is sent; the broadcast that ends
		// it will deliver the playlist.
		if (!Audio550405_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550405_track_types, R.array.Audio550405_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				if (showingTrackInfo || hasTrackInfo) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = 24 * 60 * 60 * 1000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				// This id must match the one in expandPlaylist, because isSamePlaylist links lists by
				// it across loads, expansion and the audio service.
				playlistBuilder.storagePath = "Audio550405/playlist_2";
				final Playlist.Builder resourceBuilder = playlistBuilder
					.fromResources(
						this,
						R.array.Audio550405_track_files,
						R.array.Audio550405_track_titles,
						R.array.Audio550405_track_descriptions,
						R.array.Audio550405_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// Shows the list at once; playback steps in refreshList wait until the service
				// connects.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio550405_track_types, R.array.Audio550405_track_files);
				// After recreation the saved values are kept instead of being worked out again.
				needRefreshAction = playlistExpandable;
			}
            if (Audio550405_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
            }
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}


		// -1 takes the control colours from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every control
	 * checks it for null first.
	 */
	private AudioService audioService;

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// trackInfoView is kept so applyTrackInfo, updateTrackInfoView and
				// onSaveInstanceState can reach the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling during a lookup stops the task and removes the dialog.
							// With no task running, cancelling only dismisses it.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	private View trackInfoView;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				applyTrackInfo();
			}
		} else if (id == DIALOG_PROGRESS) {
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				// Live streams query the stream server, unless the URL equals lastBadUrl. In
				// that case the dialog opens at once with no stream data.
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.url)) {
						pendingItem = audioItem;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio550405AudioListener(this, audioItem));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(audioItem.url);
					} else {
						// same as last one that didn't have shoutcast data
						onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					final TrackInfoCallback trackInfoCallback = new Audio550405TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
						pendingTask = assetTask;
						try {
							String assetPath = audioItem.url;
							String playlistFolder = playlist.folder;
							// Asset paths are relative to the playlist folder when one is set;
							// folder "music" and url "a.mp3" give "music/a.mp3".
							if (playlistFolder != null && !"".equals(playlistFolder)) assetPath = playlistFolder + "/" + assetPath;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which the catch below handles.
							assetTask.execute(this.getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the pending state is dropped, and the dialog gives way to
							// the track's title and description, with a message.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio550405Refresher(this, audioItem));
								Toast
										.makeText(Audio550405.this, R.string.unable_to_get_track_info_something_went_wrong,
												Toast.LENGTH_LONG)
										.show();
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(trackInfoCallback);
						pendingTask = task;
						task.execute(audioItem.url);
					}
				}
			} else {
				// With no item chosen, the removal and the message are posted, so they run after
				// this preparation returns.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio550405.this, R.string.unable_to_get_track_info_no_track_selected, Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Pushes the track info fields to the dialog's views; a section shows only when its field has
	 * text.
	 */
	void applyTrackInfo() {
		if (trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView lineTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (lineTextView != null) {
					lineTextView.setText(trackInfoArtist);
					lineTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (lineTextView != null) {
					lineTextView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			lineTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (lineTextView != null) {
					lineTextView.setText(trackInfoAlbum);
					lineTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (lineTextView != null) {
					lineTextView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			lineTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (lineTextView != null) {
					lineTextView.setText(trackInfoYear);
					lineTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (lineTextView != null) {
					lineTextView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			lineTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (lineTextView != null) {
					lineTextView.setText(trackInfoShoutcast);
					lineTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (lineTextView != null) {
					lineTextView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			lineTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (lineTextView != null) {
					lineTextView.setText(trackInfoDescription);
					lineTextView.setVisibility(View.VISIBLE);
					updateTrackInfoView();
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (lineTextView != null) {
					lineTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Scrolls the track info dialog to trackInfoScrollY.
	 */
	void updateTrackInfoView() {
		if (trackInfoView != null) {
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, Audio550405.this.trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Drops the pending lookup and clears the track info before new info is filled in. Each newly
	 * loaded dialog starts scrolled to the top.
	 */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		String event = getEventName();
		String category = getActivityTitleForAnalytics();
	}

	/**
	 * Binds the playlist to the adapter, creating the adapter on first use, and restores the
	 * scroll position. With the service present, a pending autoplay row or reload plays only if
	 * the service is stopped, or paused on another playlist; a playing service is left alone. It
	 * returns early when neither is pending.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550405));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				if (isStopped || (isPaused && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (reloadPending) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				if (isStopped || (isPaused && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			reloadPending = false;
		}
	}

	/**
	 * Expands the refresh action view to show progress. Before the menu exists it sets
	 * startProgressWhenReady, and onCreateOptionsMenu acts on it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a later menu creation does not restart the progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes a playlist built with only the storage path, modes and owner set as the manager's
	 * current playlist. It then sends the resource array ids and file name and asks for an expand
	 * followed by a save. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING ends the progress
	 * shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550405_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Audio550405/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
		// The storage path equals the one used in onCreate, so isSamePlaylist links the expanded
		// list to the one shown before.
		Audio550405_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550405_track_files);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550405_track_titles);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550405_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550405_track_types);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", "Audio550405_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Moves the current index, then, if the adapter has an item at that row and the service
	 * exists, hands over the playlist and sends a play intent with the index. Before the service
	 * connects, only the current index moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
  		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
             // Start playing music
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setResumePlayback(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				// The play intent also serves as the bind intent when no connection is up yet.
				if (!serviceBound) {
					// Bind to AudioService if not yet bound
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * "Audio" in lower case plus the suffix gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException. The callers here pass only those three.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks in order for external storage, a playlist, a valid item, a track that is not a live
	 * stream and, for ringtones, telephony, and shows a toast for the first check that fails. If
	 * all pass, it starts SetRingtoneService with the item, the playlist folder and the type. The
	 * result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int soundType) {
		AudioItem item;

		if (!isExternalStorageMounted()) {
			Toast
				.makeText(
					this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		if (playlist != null) {
			item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// live streams cannot be used as sounds
					Toast
						.makeText(
							this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG)
						.show();
				} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * When the service plays this playlist, this fills the seek bar, times, title and buttons from
	 * it, and starts the one-second progress loop if it is playing. In every other case it resets
	 * all of them to idle values, stops the blink and redraws the list. The seek bar is looked up
	 * again on each call.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it was never shown or still reads no_track,
					// so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					// A duration of -1 from the service shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only for this playlist, but while the service
				// exists the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (Audio550405.this.isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								Audio550405.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * the JSON file; it answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.action.SAVE", null,
            this, Audio550405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", "Audio550405_playlist.json");
		Audio550405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	@Override
	protected void onRestoreInstanceState(Bundle onFreezeBundle) {
		super.onRestoreInstanceState(onFreezeBundle);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550405_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        handleWritePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
			        permissionRequestCode = -1;
			        permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public void onPause() {
        super.onPause();

		saveListPosition();

		retainingConfig = false;
    }

	@Override
    public void onResume() {
		super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent startIntent = new Intent("com.mivorio.dev455392.app990339.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

        if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev455392.app990339.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

		if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }


        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

			updateControls();
	}

    private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Audio550405_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next start looks them up again in the current layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int swatchTextColor) {
		if (swatchRGB != -1) {
			toolbarColor = swatchRGB;
			final LinearLayout musicControls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands over the playlist and sends its current index, or 0 when there is
					// no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// start playing the current song
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					playIntent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String event = getEventName();
					String category = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
                // While the service is not on this playlist, prev and next only move the list's
                // own current index and redraw it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// each step with its own toast.
				switch(currentMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.share:
                String descriptionText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        descriptionText = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (descriptionText.length() > 0) {
                            descriptionText += " ";
                        }
                        descriptionText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrent();
                    descriptionText = describeItem(audioItem);
                }
				if (descriptionText.length() == 0) {
					descriptionText = getString(R.string.listening_to, AdTypeResolver.getLabel(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, descriptionText);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				// The position is saved before expansion replaces the list, so refreshList can
				// restore it afterwards.
				saveListPosition();
				expandPlaylist();
				String event = getEventName();
				String category = getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items are also passed to the superclass. The repeat items go there
				// only when there is no playlist.
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
                result = super.onOptionsItemSelected(item);
                break;
		}
		return result;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                item = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }


	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio550405_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
	}

    private CacheSyncTask cacheTask;

    /**
     * Reconciles each playlist item's cache record with the disk and the player in the background.
     * Items with pinned set get setItemFlag false when their file is gone or caching is off.
     * Records marked DOWNLOADED get the flag when the file exists and fall back to NONE when it
     * does not. QUEUED items are downloaded when auto-download is on, and play marks move to the
     * item playing now. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The screen whose playlist and services the pass reads; it has to be set before execute.
         */
        Audio550405 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// When the service is on another playlist, AudioItem.empty() is compared in
					// place of a current item.
					AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each item, so a cancelled pass stops at
						// the next row.
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isNow = item.isSameAs(currentItem);
							if (owner.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									// A file counts only when caching is on, the record has a
									// non-empty file name and a file exists at the service's path
									// for it.
									boolean hasFile = cacheEnabled && owner.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!hasFile) {
										owner.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean hasFile = cacheEnabled && owner.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (hasFile) {
										owner.audioCacheService.setItemFlag(key, true);
									} else {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;

								if (downloadEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.url);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// Play marks on any item other than the one now playing in
									// this list become STOPPED.
									if (!playingPlaylist || !isNow) {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The item playing now is marked STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its mark as is.
							if (playingPlaylist && isNow) {
								String updateKey = item.url;
								if (owner.audioService.isPlaying()) {
                                    AudioCacheService acs = owner.audioCacheService;
                                    if (owner.audioService.isStreaming()) {
                                        acs.setItemStatus(updateKey, CacheItem.Status.STREAMING);
                                    } else {
                                        acs.setItemStatus(updateKey, CacheItem.Status.PLAYING);
                                    }
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(updateKey, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (owner.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									boolean hasFile = cacheEnabled && owner.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!hasFile) {
										owner.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean hasFile = cacheEnabled && owner.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (hasFile) {
										owner.audioCacheService.setItemFlag(key, true);
									} else {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
            }

			return changed;
		}

		@Override
		protected void onPostExecute(Object changed) {
			final Boolean changedFlag = (Boolean) changed;
			// Redraws only when the pass was not cancelled and at least one record changed.
			if (!isCancelled() && changedFlag && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored while the service is on another playlist, so its playback
			// never moves these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name.
				AudioService.State newState = AudioService.State.valueOf(state);
				switch (newState) {
					// Preparing already shows the pause button and resets the position while the
					// track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Playing:
						updateControls();
						updatePlayButtons(true);

						stopTimeBlink();

						break;
					// Paused starts the blink; Preparing, Playing and Stopped stop it.
					case Paused:
						updatePlayButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);

						stopTimeBlink();

                        // Stopped blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.mivorio.dev455392.app990339.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0) {
                    // A title that arrives while stopped turns a real title into empty text, the
                    // same as the Stopped branch; over the placeholder, the new text is shown.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
				} else {
					// A missing or empty text shows the no_track placeholder.
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev455392.app990339.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors take the title line, replacing the track title.
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Swaps in the manager's loaded or expanded playlist while keeping the stored modes, syncs it
     * to the service and redraws; after a load it also saves the merged list back.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources. An ERROR with status
     * ERROR_EXPANDING ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so isSamePlaylist compares the service's list
				// with the one shown until now. This is also true when the service holds no list.
				boolean playLoadedPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through its static slot, the same one that
				// savePlaylist and expandPlaylist write.
				final Playlist loadedPlaylist = Audio550405_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the merged and updated playlist
                    savePlaylist();
					// The service also takes the new instance when it was on this playlist or held
					// none.
					if (playLoadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					// The blink is restarted here because updateControls has stopped it; it only
					// resumes when the service is paused on this list.
					boolean isPaused = audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.State.Paused;
					if (isPaused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
            } else if ("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Decided before the list is replaced, as in the load branch above.
				boolean playLoadedPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio550405_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playLoadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }
                // Progress ends even when the manager returned no list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws for a name that matches no constant; only
					// ERROR_EXPANDING leads to any action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
            }
        }
    }
}
