/*
 * Shows one playlist of audio tracks in a list with playback controls, and drives a bound audio
 * service and an audio cache service through direct calls and intents. onStart binds the audio
 * service and registers three local broadcast receivers, and onStop undoes both. When the service
 * connects, this screen either adopts the service's playlist, if it is the same one, or hands the
 * service its own, and then runs any pending auto-play. The playlist is either built from resource
 * arrays or loaded and expanded by a playlist manager service, whose broadcasts replace the
 * playlist field and resync the service. Context menu actions set ringtones after a write-settings
 * and storage permission chain, manage cached downloads, share a track or open a track info dialog
 * filled by background metadata tasks, and the shuffle and repeat modes are kept in shared
 * preferences and pushed to both playlists.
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
import android.content.res.AssetFileDescriptor;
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
 * refreshAdapter passes this activity to PlaylistAdapter as both the item click listener and the
 * context menu creator, so row taps arrive in onItemClick and long presses in onCreateContextMenu;
 * the control buttons use onClick.
 */
public class Audio555563 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean verbose = true;

    /**
     * A single static helper shared by every instance; isParentReachable is its only user here.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Binding is asynchronous,
     * so nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent that carries the track URL.
     */
    private AudioCacheService audioCacheService;
    /**
     * Replaced wholesale by PlaylistManagerReceiver and, in onServiceConnected, by the service's
     * own instance when both hold the same playlist, so later changes to it are seen by the
     * service too.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog for dialog 2; onSaveInstanceState reads the scroll position of
     * its scroll view.
     */
    private View trackInfoView;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * These strings are what updateTrackInfoViews shows. setTrackInfo fills them, and they are
     * saved and restored with the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * Scroll offset of the track info dialog. It is captured on save, restored in onCreate and
     * applied in a post after the description is set; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. The context menu sets it before showDialog(3), and it
     * is saved as a parcelable so a screen recreated mid-lookup still counts the lookup as pending
     * in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Background metadata lookup in progress. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    AsyncLoader pendingTask;
    /**
     * isNewUrl compares URLs against this value. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Last text passed to setTrackTitle. updateServiceState only overwrites the title while this
     * is null or equals the no_track string.
     */
    private String statusText;
    private TextView titleView;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters and nulls it, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays. It drives the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Read along with autoPlayTrack by onServiceConnected and refreshAdapter. When it is set and
     * no track index is given, track 0 is played, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 until onCreate resolves it. The share actions pass it to AdTypeResolver.getLabel for the
     * fallback text.
     */
    int accentColor = -1;

    // Set to true when configuration changes
    private boolean retainedInstance;

    // Menu item that we can show as a progress indicator
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu expands
     * the refresh item once it is built.
     */
    private boolean startProgressWhenReady;

    // Permission requests
    private static final int RC_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 are used both as pendingPermissionType values and as request codes to the
     * system, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int RC_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int RC_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int RC_PERMISSION_WRITE_SETTINGS_SCREEN = 50;
    /**
     * -1 in both fields means no sound request is pending. They survive the round trip to the
     * settings screen and are cleared on denial, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the one on screen.
     */
    private Toast toast = null;
    // Color for action items and other items with a colorful background
    private int defaultColor = 0xDFFFFFFF;
    // Color for non-selected action items
    private int inactiveColor = 0xDFFFFFFF;
    // Background color of the music controls
    private int barColor;
    // Button for playing a track
    private ImageButton playButton;
    // Button for pausing playing
    private ImageButton pauseButton;
    // Flag for audio service bound or not
    private boolean serviceBound = false;
    // Flag for audio service binding or not
    private boolean serviceBinding = false;
    // Flag to enable ringtone menu item
    private boolean ringtoneMenuEnabled = true;
    // Flag to enable notification sound menu item
    private boolean notificationMenuEnabled = true;
    // Flag to enable alarm menu item
    private boolean alarmMenuEnabled = true;
    // Flag to enable share menu item
    private boolean shareMenuEnabled = true;
    // Flag to enable share action item
    private boolean shareActionVisible = true;
    // Seek bar
    private SeekBar seekBar;
    // Total time display
    private TextView totalTimeView;
    // Current time display
    private TextView currentTimeView;
    // Set to true when cache service is bound
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingCacheTarget;
    // Current blink state of the time display
    private boolean blinking = false;
    private CacheSyncTask cacheSyncTask;
    // Used to post dialog updates
    private final Handler handler = new Handler();
    // Display rotation at creation
    private int lastRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists on disk. It is static and takes the activity so CacheSyncTask can call it from its
     * worker thread.
     */
    private static boolean isCachedFile(final Audio555563 audioActivity,
                                        final String fileName) {
        return audioActivity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioActivity.audioCacheService.getFilePath(fileName)).exists();
    }

    // Bind the service to the audio service implementation
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceReference yields the service; the code below
        // still checks audioService for null. Marking the service bound before updateServiceState
        // lets the seek bar, times and title pick up the live state.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateServiceState();

            // A service paused on this screen's playlist gets the blinking time display at once,
            // without waiting for a state broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service has an existing playlist, check to see if we have the
                // same playlist... if so, take over the playlist and keep current track.
                final Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's instance makes both sides share one object, so the
                    // current index and shuffle order the service holds are kept.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over to the service here resets startIndex to 0 and turns
                        // resume playback off, in the same order as in playTrack.
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter playlistAdapter
                                = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // Auto-play runs only after the playlist question is settled and is then cleared,
                // so it runs once. For example, an intent with AutoPlayTrack 3 plays index 3 and
                // leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because getShuffleMode and getRepeatMode may now fall
            // back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // Bind the service to the audio cache implementation
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file is named first and the per-screen cache file merged into it second;
            // the merge relies on that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555563_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheTarget = null;
        }
    };

    // Blink controller object
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick shows currentTimeView if blinking is true and hides it otherwise, then flips
        // the flag, so the display alternates. stopBlinking stops the timer and forces the view
        // visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing and stops posting once it is not,
     * so pausing ends the updates without extra bookkeeping. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year) url" and drops any empty part. For title
     * "Song", artist "A", album "B" and no year it gives "Song (A, B)", then a space and the URL
     * if the item has one. Without a title only the URL is used. A non-empty result goes through
     * the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        // Stays empty when the item is null, or when it has neither a title nor a URL, and the
        // method then returns an empty string.
        String titleText = "";

        if (audioItem != null) {
            final String trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                titleText = trackTitle;
                String artistTitle = audioItem.artist;
                boolean hasArtistTitle = false;
                String albumTitle = audioItem.album;
                boolean hasAlbumTitle = false;
                String yearText = audioItem.year;
                boolean hasYearText = false;

                if ((artistTitle != null) && (artistTitle.length() > 0)) {
                    hasArtistTitle = true;
                }

                if ((albumTitle != null) && (albumTitle.length() > 0)) {
                    hasAlbumTitle = true;
                }

                if ((yearText != null) && (yearText.length() > 0)) {
                    hasYearText = true;
                }

                // Only the parts present are joined with ", ". Title "Song" with only year "1999"
                // gives "Song (1999)"; artist "A" and year "1999" without an album gives "Song (A,
                // 1999)".
                if (hasArtistTitle || hasAlbumTitle || hasYearText) {
                    titleText += " (";

                    if (hasArtistTitle) {
                        titleText += artistTitle;

                        if (hasAlbumTitle) {
                            titleText += ", " + albumTitle;
                        }

                        if (hasYearText) {
                            titleText += ", " + yearText;
                        }
                    } else if (hasAlbumTitle) {
                        titleText += albumTitle;

                        if (hasYearText) {
                            titleText += ", " + yearText;
                        }
                    } else {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                // Only remote items add their URL. A local item titled "Song" stays "Song".
                if (audioItem.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }

                    titleText += audioItem.url;
                }
            } else {
                String url = audioItem.url;

                if ((url != null) && (url.length() > 0)) {
                    titleText = audioItem.url;
                }
            }
        }

        return (titleText.length() > 0) ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * The group id picks the action and the item id carries the playlist position, as
     * onCreateContextMenu adds them. Each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An id of -1 marks items this screen did not add; those go to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // The sound actions first need permission to write system settings, which is
                // granted at install before API 23, and then storage permission; setRingtone runs
                // at the end of that chain.
                case (1): // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RC_PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RC_PERMISSION_REQUEST_RINGTONE,
                                    position);
                        }
                    }

                    break;
                case (2): // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RC_PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RC_PERMISSION_REQUEST_NOTIFICATION,
                                    position);
                        }
                    }

                    break;
                case (3): // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RC_PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(RC_PERMISSION_REQUEST_ALARM, position);
                        }
                    }

                    break;
                // Only remote tracks that are not live streams can be downloaded; other items are
                // ignored without a message.
                case (11): { // Download and play
                    if (playlist != null) {
                        AudioItem checkItem = playlist.getItem(position);

                        if (checkItem != null) {
                            if (checkItem.isRemote() && !checkItem.type.isLiveStream()) {
                                // PendingIntents that differ only in extras count as the same and
                                // would replace each other, so each gets its own request code from
                                // IdGenerator.
                                final int requestId = IdGenerator.next();
                                final Playlist workingPlaylist = playlist;
                                final String trackTitle = checkItem.title;
                                // The PLAY intent names the track index, playlist id and manager
                                // prefix, and nests a second PendingIntent that loads the saved
                                // playlist file. It goes to the cache service with the download so
                                // playback can start from it.
                                final Intent intent = new Intent(
                                        "com.mivorio.dev455392.app990339.audio.action.PLAY",
                                        null, this, AudioService.class);

                                intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX",
                                        position);
                                intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);

                                if (workingPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_ID",
                                            workingPlaylist.id);
                                }

                                intent.putExtra(
                                        "com.mivorio.dev455392.app990339.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio555563_PlaylistManager.getActionPrefix());

                                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev455392.app990339.extra.TITLE",
                                            trackTitle);
                                }

                                final Intent loadIntent = Audio555563_PlaylistManager
                                        .createLoadIntent(this, "Audio555563_playlist.json");
                                intent.putExtra(
                                        "com.mivorio.dev455392.app990339.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));

                                final PendingIntent autoplayIntent = PendingIntent.getService(
                                        this, requestId, intent, 0);

                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent carries the same URL, autoplay flag and
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(checkItem.url,
                                                false, true, autoplayIntent);
                                    } else {
                                        final Intent cacheIntent = new Intent(
                                                "com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                        cacheIntent.putExtra(
                                                "com.mivorio.dev455392.app990339.extra.FROM_URI",
                                                checkItem.url);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev455392.app990339.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(cacheIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string
                                                    .error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }
                // Same download as above but with autoplay off and no play intent attached.
                case (12): { // Download or queue download
                    if (playlist != null) {
                        AudioItem checkItem = playlist.getItem(position);

                        if (checkItem != null) {
                            if (checkItem.isRemote() && !checkItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(checkItem.url);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI",
                                            checkItem.url);
                                    intent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                // Needs a bound cache service; there is no intent fallback for cancelling.
                case (13): { // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem checkItem = playlist.getItem(position);

                        if (checkItem != null) {
                            audioCacheService.cancelDownload(checkItem.url);
                        }
                    }

                    break;
                }
                // Both groups play the chosen position through playTrack, which also rebinds the
                // service if needed.
                case (14):
                case (15): // Play selected index
                {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the chosen row is the current track of the playlist the
                // service holds; for any other row nothing happens.
                case (16): { // Suspend selected track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }

                    break;
                }
                case (17): { // Stop selected track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }

                    break;
                }
                // The current track of the service's playlist is also sought to 0 and its stored
                // progress zeroed; any other track only has its stored progress zeroed, which
                // needs the cache service. The list is redrawn only if something was reset.
                case (18): { // Reset selected track
                    if (audioService != null && (playlist != null)) {
                        boolean handled = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Removes the cached copy directly when the cache service is bound, or through a
                // DELETE intent naming the URL.
                case (19): { // Delete from cache
                    if (playlist != null) {
                        AudioItem checkItem = playlist.getItem(position);

                        if (checkItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(checkItem.url);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev455392.app990339.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI",
                                        checkItem.url);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // Stores the item and opens progress dialog 3; onPrepareDialog starts the actual
                // lookup from pendingTrackItem.
                case (6): // Track info
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                // describeTrack gives an empty string when the item has no title and no URL, and
                // the share text then falls back to listening_to with the label from
                // AdTypeResolver.
                case (4): { // Share
                    if (shareMenuEnabled) {
                        boolean shareIntent = false;
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(position);

                            if (currentItem != null) {
                                String subject = describeTrack(currentItem);

                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AdTypeResolver.getLabel(this, accentColor));
                                }

                                shareIntent = true;
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast
                                        .makeText(this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent && (intent != null)) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Did not handle the menu...
        return super.onContextItemSelected(item);
    }

    /**
     * True for any non-null URL that differs from lastBadUrl; while lastBadUrl is null, every
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The check against ShoutcastInfo.empty() is by identity, so only that exact instance counts
     * as no info. A status of 0 reads as offline and any other value as online.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcastInfo;

        if ((info != null) && (info != ShoutcastInfo.empty())) {
            final String nl = System.getProperty("line.separator");

            // With item title "Radio X" and song title "Tune", the title becomes "Radio X", two
            // line separators, then "Tune"; an empty song title leaves just "Radio X".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle() : item.title;
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl + getString
                    (R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked so values from an earlier track never show;
        // updateTrackInfoViews hides any section whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup fields are cleared at once so a cancel no longer targets the finished task. The
     * dialog work is posted to the main-thread handler, so callers on a worker thread can use this
     * safely.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove any "waiting..." dialogs
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // Opens dialog 2 at the top, and showingTrackInfo must be true before
                    // showDialog, because updateTrackInfoViews fills nothing otherwise.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, so a cancel from the progress dialog no longer targets it.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * A newly shown track info dialog opens scrolled to the top.
     */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Remembers the sound type and track, then either asks with a rationale dialog, asks the
     * system directly using the type as request code, or, when the permission is already granted,
     * sets the sound at once and clears the pending state.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds the type stored above, so
                                        // onRequestPermissionsResult picks the matching sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio555563.this,
                                                new String[]{
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside 1 to 3 sets nothing but still clears the pending state.
            switch (type) {
                case RC_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_PERMISSION_REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555563_activity_title);
    }

    /**
     * A bar color of -1 keeps the current bar background. The controls are recolored in either
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);

            if (bar != null) {
                bar.setBackgroundColor(this.barColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * defaultColor tints the controls and text. inactiveColor, the theme's secondary color, tints
     * the indicators when their mode is off. Both stay defaultColor when there is no toolbar
     * theme, and -1 means take the text color from that theme.
     */
    private void applyToolbarColors(int primaryTextColor) {
        // Use predefined text color if -1 was passed
        if (primaryTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            defaultColor = primaryTextColor;
        }

        // inactiveColor starts equal to defaultColor and is dimmed only when a toolbar theme
        // attribute resolves to a non-zero resource id.
        inactiveColor = defaultColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    defaultColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(defaultColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(defaultColor);
        }
    }

    /**
     * Before API 23, write-settings access is granted at install; from API 23 on, the user must
     * allow it on a system screen.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues the chain from there; Cancel or Back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app990339"));
                        startActivityForResult(intent, RC_PERMISSION_WRITE_SETTINGS_SCREEN);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), click,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument, and the cancel
     * listener covers dismissal with Back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a voice-capable device for the ringtone type. Each failure shows its own toast.
     * On success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem checkItem = null;

                if (playlist.isValidIndex(position)) {
                    checkItem = playlist.getItem(position);
                }

                if (checkItem != null) {
                    if (checkItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                    "com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_ITEM",
                                    checkItem);
                            intent.putExtra(
                                    "com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports true when the telephony service is missing; otherwise false only for
     * PHONE_TYPE_NONE, a device without a voice radio.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            phoneCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneCapable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Any type other than the three RingtoneManager sound types throws IllegalArgumentException;
     * every caller here passes one of those three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * The view is looked up once and cached, so later calls skip findViewById.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes the time visible again, so a blink that stopped on its hidden phase does not leave it
     * hidden. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The item is checked through the adapter, so nothing plays before the adapter exists or while
     * the service is unbound, though the playlist cursor still moves. titleView is nulled so
     * updateServiceState rewrites the title for the new track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem checkItem = recyclerAdapter != null ? recyclerAdapter
                .getItem(position) : null;

        if (checkItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;

                // Binding with the play intent covers the case where the service disconnected, and
                // onServiceConnected then updates the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends the playlist and its current index. Prev and Next go to the service only while
     * it holds this playlist; otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(final View clickedView) {
        if (clickedView != null) {
            final int clickedId = clickedView.getId();

            if (clickedId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (clickedId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (clickedId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up on every call, since onStop drops it. With the service holding
     * this playlist, the bar gets the track duration as its maximum and the current position;
     * otherwise every control is reset to the idle state and the list redrawn.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when nothing is shown yet or it reads no_track,
                    // so an error message put there by AudioServiceReceiver is not overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only drags by the user seek, and only while
                // the service still holds this playlist; the time text follows the drag in any
                // case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when playback is on
     * and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playingOrPaused) {
        // Only show the pause button if playing the current playlist
        boolean playing = playingOrPaused && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Null or empty messages are ignored. Reusing one Toast makes a quick second toggle replace
     * the first message instead of queuing it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The control stub is inflated before any button lookup, because the buttons live in the
     * inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio555563_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AdTypeResolver.resolve(this);
        }

        boolean trackInfoPending;

        // A saved pendingTrackItem also counts as a pending lookup, so the playlist load below
        // uses a max age of 0 for a screen recreated mid-lookup.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent callingIntent = getIntent();

        if (callingIntent != null) {
            // -1 means no track was requested. refreshAdapter or the service connection plays the
            // track and clears the value; a screen made anew from its saved state has already.
            autoPlayTrack = (savedInstanceState == null) ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is read from its saved file if it is at
        // most 24 * 3600 * 1000 = 86,400,000 ms old, or with a max age of 0 while track info is
        // showing or pending. A plain playlist is built right here from the resource arrays.
        if (!Audio555563_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555563_track_types, R.array.Audio555563_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (!this.showingTrackInfo && !trackInfoPending)
                        ? (24 * 3600 * 1000) : 0;

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.storagePath = "Audio555563/playlist_4";
                builder = builder.fromResources(this,
                        R.array.Audio555563_track_files,
                        R.array.Audio555563_track_titles,
                        R.array.Audio555563_track_descriptions,
                        R.array.Audio555563_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so only a fresh start recomputes the flags, and a
            // running expansion shows the progress action at once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555563_track_types, R.array.Audio555563_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio555563_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter the first time and only swaps in the playlist afterwards, then restores
     * the saved scroll position. Auto-play can start here when the playlist arrives after the
     * service has connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio555563));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A pending auto-play starts only if the service is stopped, or is paused on another
            // playlist, so it never interrupts a track. It is consumed either way, so it runs at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlay = audioService.isStopped();

                if (!startPlay) {
                    if (audioService.isPaused()) {
                        if (!playlistSame) {
                            startPlay = true;
                        }
                    }
                }

                if (startPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlay = audioService.isStopped();

                if (!startPlay) {
                    if (audioService.isPaused()) {
                        if (!playlistSame) {
                            startPlay = true;
                        }
                    }
                }

                if (startPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the scroll position uses the activity's
     * own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app990339.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL, so the result is null only when the preferences object is
     * null. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * The playlist and the service are consulted only when loadShufflePref returns null; otherwise
     * the stored preference wins.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same as loadShufflePref, with OFF as the default for a missing key.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveScrollPosition, or to row 0 when none
     * was stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * When no row is fully visible, NO_POSITION is stored as 0. The player state and current track
     * are saved alongside, and commit writes them synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * Runs on a worker thread and reconciles each playlist item's cache record with the files on
     * disk and with the service's current track. It returns whether anything changed, and
     * onPostExecute then redraws the list. audioActivity must be set before execution, since it is
     * used without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555563 audioActivity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheSyncEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioActivity.audioService != null) {
                    boolean onCurrentPlaylist = audioActivity.playlist
                            .isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // The empty item stands in when the service is on another playlist, so no row
                    // matches isCurrentItem.
                    AudioItem currentTrack = onCurrentPlaylist ? audioActivity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int itemCount = audioActivity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem itemAtIndex = audioActivity.playlist.getItem(i);

                        if (itemAtIndex != null) {
                            String url = itemAtIndex.url;
                            boolean isCurrentItem = itemAtIndex.isSameAs(currentTrack);

                            if (audioActivity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = audioActivity.audioCacheService
                                        .getCacheItem(url);

                                // A pinned item loses its flag when its file is gone, or when
                                // caching is disabled, since the file check is then skipped.
                                if (cacheItem.pinned) {
                                    boolean foundCachedFile = false;

                                    if (cacheEnabled) {
                                        foundCachedFile = isCachedFile(audioActivity,
                                                cacheItem.fileName);
                                    }

                                    if (!foundCachedFile) {
                                        audioActivity.audioCacheService.setItemFlag(url,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem
                                        .Status.DOWNLOADED) {
                                    boolean foundCachedFile = false;

                                    if (cacheEnabled) {
                                        foundCachedFile = isCachedFile(audioActivity,
                                                cacheItem.fileName);
                                    }

                                    if (foundCachedFile) {
                                        audioActivity.audioCacheService.setItemFlag(url,
                                                true);
                                    } else {
                                        audioActivity.audioCacheService.setItemStatus
                                                (url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, queued remote items that are not live
                                // streams are downloaded. Otherwise a leftover PLAYING or
                                // STREAMING status on any item other than the service's current
                                // one becomes STOPPED.
                                if (cacheSyncEnabled &&
                                        (status == CacheItem.Status.QUEUED)) {
                                    if (itemAtIndex.isRemote() &&
                                            !itemAtIndex.type.isLiveStream()) {
                                        audioActivity.audioCacheService.downloadFile(itemAtIndex.url);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        (!onCurrentPlaylist || !isCurrentItem)) {
                                    audioActivity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status is set from the service whether or not it
                            // is downloaded: STREAMING or PLAYING while playing, and PAUSED when
                            // paused.
                            if (onCurrentPlaylist && isCurrentItem) {
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        audioActivity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        audioActivity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioActivity.audioService.isPaused()) {
                                    audioActivity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and file-presence checks run; playing
                    // statuses are left untouched.
                    int itemCount = audioActivity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem itemAtIndex = audioActivity.playlist.getItem(i);

                        if (itemAtIndex != null) {
                            String url = itemAtIndex.url;

                            if (audioActivity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = audioActivity.audioCacheService
                                        .getCacheItem(url);

                                if (cacheItem.pinned) {
                                    boolean foundCachedFile = false;

                                    if (cacheEnabled) {
                                        foundCachedFile = isCachedFile(audioActivity,
                                                cacheItem.fileName);
                                    }

                                    if (!foundCachedFile) {
                                        audioActivity.audioCacheService.setItemFlag(url,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem
                                        .Status.DOWNLOADED) {
                                    boolean foundCachedFile = false;

                                    if (cacheEnabled) {
                                        foundCachedFile = isCachedFile(audioActivity,
                                                cacheItem.fileName);
                                    }

                                    if (foundCachedFile) {
                                        audioActivity.audioCacheService.setItemFlag(url,
                                                true);
                                    } else {
                                        audioActivity.audioCacheService.setItemStatus
                                                (url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audioActivity.playlist != null) {
                AudioCacheService cacheService = audioActivity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled in onStop does not touch the list.
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (audioActivity.recyclerView != null) {
                        RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The service is bound with a START intent, and the receivers are registered before
     * updateServiceState draws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in progress is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app990339.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app990339.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateServiceState();
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onPause() {
        // The scroll position is saved each time the screen leaves the foreground, so
        // restoreScrollPosition can return to it.
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to do...
    }

    /**
     * Brings an expandable playlist up to date from the manager's recorded status: EXPANDED runs a
     * new expansion, and SAVED reloads the file if it is at most 86,400,000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio555563_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    /**
     * The playlist built here skips the resource arrays. It is parked with the manager, and the
     * resource ids go in the intent for the manager to fill it and save the result. The answer
     * comes back as PLAYLIST_EXPANDED, while the refresh item shows progress.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio555563_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.storagePath = "Audio555563/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist workingPlaylist = builder.build();
        Audio555563_PlaylistManager.setLoadedPlaylist(workingPlaylist);

        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555563_track_files);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555563_track_titles);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555563_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555563_track_types);

        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME",
                "Audio555563_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Nothing to do...
    }

    /**
     * The dialog's scroll offset is read from the live view only while it shows; otherwise the key
     * is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is forced into the action bar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a progress display requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode and repeat mode, so the menu
     * reflects toggles made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkId = 0;

        // Check to see if a shuffle mode item is checked
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                checkId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                }

                MenuItem checkItem = shuffleMenu.findItem(checkId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Check to see if a repeat mode item is checked
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                checkId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem checkItem = repeatMenu.findItem(checkId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so the superclass also receives those items. The
     * repeat cases count as handled only while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case (R.id.stop): {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            case (R.id.goto_current_track): {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case (R.id.shuffle_mode_off): {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case (R.id.shuffle_mode_on): {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            // The scroll position is saved before expansion replaces the playlist.
            case (R.id.refresh): {
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The service's now-playing text is preferred, with the URL added for remote tracks;
            // without a service track the playlist's current item is described. Empty results fall
            // back to the listening_to label text.
            case (R.id.share): {
                String subject = "";
                Intent intent = null;
                AudioItem currentItem = null;

                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();

                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, trackTitle);
                        }

                        currentItem = audioService.getCurrentItem();

                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }

                            subject += currentItem.url;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        subject = describeTrack(playlist.getCurrent());
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    subject = describeTrack(playlist.getCurrent());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AdTypeResolver.getLabel(this, accentColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable &&
                !Audio555563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked because a bind may still be in progress, and both are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // View references are dropped and looked up again later; the refresh progress collapses.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Asks the manager to read the playlist file if it is at most maxAgeMillis ms old. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The answer arrives in PlaylistManagerReceiver; PLAYLIST_NOT_LOADED there triggers a
        // fresh expansion.
        final Intent intent = new Intent(
                "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.action.LOAD",
                null, this, Audio555563_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME",
                "Audio555563_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.action.SAVE",
                null, this, Audio555563_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME",
                "Audio555563_playlist.json");
        // The playlist is parked with the manager before the service starts, so the SAVE action
        // has it ready.
        Audio555563_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pushes the mode to the service, the playlist, the indicator and the preferences, in that
     * order. The menu passes null text and gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeDescription) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((repeatModeDescription != null) && (repeatModeDescription.length() > 0)) {
            showToast(repeatModeDescription);
        }
    }

    /**
     * The service's playlist is reshuffled only when its order differs from this screen's
     * playlist, or when there is no local playlist. The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeDescription) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((shuffleModeDescription != null) && (shuffleModeDescription.length() > 0)) {
            showToast(shuffleModeDescription);
        }
    }

    /**
     * OFF is drawn in inactiveColor, ONE_TRACK and ALL_TRACKS in defaultColor. ONE_TRACK also
     * switches the icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL is drawn in inactiveColor and SHUFFLE in defaultColor. SHUFFLE keeps the icon
     * already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The button is looked up by id on each call, since onStop drops no reference to it but
        // the indicator may be recreated.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored, including RecyclerView's NO_POSITION of -1 for a row no
     * longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item uses the row position as its id and the group as the action code that
     * onContextItemSelected switches on. The ringtone entry appears only on voice-capable devices.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Back from the settings screen: with access now granted, the pending sound request moves on
     * to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        if (requestCode == RC_PERMISSION_WRITE_SETTINGS_SCREEN) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intentData);
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id and onPrepareDialog runs on every
     * showDialog. removeDialog(3) makes the next progress dialog a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        Audio555563.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio555563.this.showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;
            }
            case 3: {
                // Progress dialog with message "Getting track info..."
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(
                        this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only takes effect while a lookup is running; it stops the
                        // task and discards the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Opening dialog 2 refreshes its views. Opening dialog 3 starts the lookup for
     * pendingTrackItem and stores it in pendingTask so a cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // Start loading the metadata...
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                // A live stream is queried only when isNewUrl accepts its URL; otherwise the info
                // dialog opens at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);

                        pendingTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else { // Not live...
                    pendingTrackItem = audioItem;

                    TrackInfoLoadedCallback callback
                            = new TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetMetadataTask task
                                = new AssetMetadataTask(callback);

                        pendingTask = task;

                        try {
                            String assetPath = audioItem.url;
                            // When the playlist folder is non-empty, the asset path is prefixed
                            // with it; folder F and file t.mp3 give F/t.mp3.
                            final String folder = Playlist.folderOf("Audio555563/playlist_4");

                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackDialogRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamMetadataTask task
                                = new StreamMetadataTask(callback);

                        pendingTask = task;

                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                // Nothing to fetch, so the progress dialog is removed and the user told.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Pushes the track info fields to the views of the track info dialog, when it is showing.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is showing and its view exists. Each section's heading,
        // rule and text are shown together when the text is non-empty and hidden otherwise, and a
        // missing title reads track_has_no_title.
        CharSequence title;

        if (showingTrackInfo && (trackInfoView != null)) {
            TextView titleTextView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);

            if (titleTextView != null) {
                title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        (trackInfoTitle) : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);

            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id
                    .artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);

            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);

            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id
                    .shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);

            TextView descriptionTextView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling at
                    // once would be cut short by the old height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * The request code is the pending sound type. An empty result array, such as from an
     * interrupted request, or a denial sets nothing, and the pending state is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RC_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case RC_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case RC_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it cannot show a dialog on a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Keep the service's playlist in step with a freshly loaded copy of the same playlist
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // If the service holds a different playlist that is not the same as the loaded one, it is
        // left untouched. Otherwise the loaded copy takes over the service's current track and
        // player state before it replaces the service's playlist.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist != null) {
                Playlist.resetShuffleSeed();

                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int existingIndex = existingPlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the item is searched for in the loaded copy, first as an item and
                    // then by URL. An index of -1 from service or search, such as for a track
                    // removed from the playlist, leaves the loaded copy's index unchanged.
                    if (existingIndex == -1 || !AudioItem.areSame(
                            existingPlaylist.getItem(existingIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            existingIndex = loadedPlaylist.indexOf(currentItem);

                            if (existingIndex == -1) {
                                existingIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            existingIndex = -1;
                        }
                    }

                    // The playlist may have changed since the service started
                    if (loadedPlaylist.isValidIndex(existingIndex)) {
                        loadedPlaylist.setCurrentIndex(existingIndex);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. The state arrives as a name
     * and valueOf turns it into AudioService.State; after any state change the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
                    AudioService.State audioState =
                            AudioService.State.valueOf(state);

                    switch (audioState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Clears the title on stop unless it already reads no_track.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }

                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateServiceState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int playbackPosition = intent.getIntExtra(
                                "com.mivorio.dev455392.app990339.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(playbackPosition);
                        setCurrentTime(TimeFormatter.format(playbackPosition));
                    }
                } else if ("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.mivorio.dev455392.app990339.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text becomes no_track, which shows as the idle title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Prevent the "idle" track metadata from
                        // replacing the "stopped" event.
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.State
                                    .Stopped) {
                                if ((statusText != null) && !statusText
                                        .equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev455392.app990339.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        // Post the error message to the title bar/field
                        setTrackTitle(errorMessage);
                    }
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

            if (!"com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app990339.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Both the loaded and expanded answers replace the playlist, reapply the stored modes,
            // resync the service and redraw the list; only the loaded answer saves the playlist
            // again, since expandPlaylist already asked the manager to save.
            if ("com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist.
                boolean startPlay = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio555563_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (startPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateServiceState();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            // A playlist that arrives while the service is paused on it gets the
                            // blinking time display.
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean startPlay = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio555563_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress ends once the expansion result has arrived.
                hideRefreshAction();
            } else if (!"com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev455392.app990339.Audio555563.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is turned into PlaylistStatus by valueOf; only ERROR_EXPANDING
                // stops the progress display.
                String status = intent
                        .getStringExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus currentStatus = PlaylistStatus
                            .valueOf(
                                    status);

                    switch (currentStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator. Before the menu
     * exists the request is only remembered, and onCreateOptionsMenu shows it.
     */
    private void showRefreshAction() {
        final MenuItem item = refreshMenuItem;

        if (item != null) {
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
        final MenuItem item = refreshMenuItem;

        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }
}
