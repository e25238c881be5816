/*
 * Shows a playlist of tracks and mirrors the playback state of a bound audio service in a seek
 * bar, time labels, a title and play, pause, shuffle and repeat controls. Playlist loading, saving
 * and expansion are requested from a playlist manager service by intent, and the results come back
 * as local broadcasts handled by an inner receiver; service state changes arrive the same way
 * through a second receiver. onCreate builds the playlist or asks for it, onStart binds the
 * service and registers the receivers, onStop unbinds and unregisters them, and the player
 * connection callback reconciles this screen's playlist with the one the service holds. A
 * per-track context menu offers track info (a managed dialog filled by async metadata tasks),
 * setting the track as ringtone, notification or alarm sound behind permission checks, sharing,
 * and cache download actions. Shuffle and repeat modes are kept in shared preferences and read
 * back whenever they are needed.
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
 * Implements the click listener for its own control buttons and both adapter callbacks, and passes
 * itself to the PlaylistAdapter so row clicks and row context menus come back here.
 */
public class Audio550417 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    // Used to check whether the parent activity is reachable
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * These group ids also serve as permission request codes: setSoundWithPermission passes the
     * group to requestPermissions, and onRequestPermissionsResult switches on the same value to
     * choose the RingtoneManager type.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Track info is handled before the switch in onContextItemSelected, because it returns as soon
     * as the pending dialog is shown; the other groups, including the plain numbers from 11 to 19,
     * go through the switch.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    // Auto refresh period for the playlist
    private static final long AUTO_REFRESH_MILLISECONDS_DAY = 24 * 60 * 60 * 1000L;

    // The background color of the music controls
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * the instance state, and comparing it with the no_track string decides whether the service's
     * now-playing text may replace the title.
     */
    private String statusText;

    // The bound audio service
    private AudioService audioService;

    // Used to listen for changes from the service
    private AudioServiceReceiver audioServiceReceiver;

    // The services for caching items
    private boolean cacheBound;
    /**
     * Set by cacheConnection. CacheSyncTask uses it directly, and the download, delete and cancel
     * menu actions use it when it is non-null and otherwise start AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;

    // Used to listen for whether or not the ringtone was set
    private SetRingtoneReceiver ringtoneReceiver;

    // Used to listen for what the playlist manager has done
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcasts from the services
    private LocalBroadcastManager broadcastManager;

    // Handle the cache checks separately
    private CacheSyncTask syncTask;

    /**
     * The content view of the track info dialog, inflated in onCreateDialog. It stays null until
     * that dialog is first created, which makes refreshTrackInfoViews and hideShoutcastInfo return
     * early.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it,
     * refreshTrackInfoViews reapplies it with a posted scrollTo, and it is reset to zero whenever
     * a new result is shown.
     */
    int infoScrollY;

    // Info on the file currently being processed
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * fillTrackInfo sets artist, album and year to empty strings, so their dialog sections stay
     * hidden unless earlier values were restored from saved state.
     */
    String trackInfoYear;
    /**
     * A multi-line summary of status, listeners and bitrate built by fillTrackInfo for streams
     * with metadata, and empty otherwise; an empty value hides the stream section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is non-null while a lookup is pending and is saved
     * as a parcelable, so onCreate can tell that the lookup has to be restarted after recreation.
     */
    AudioItem infoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    AsyncLoader infoTask;
    /**
     * isNewUrl compares against this URL, and onPrepareDialog skips a new stream fetch when a live
     * stream's URL matches it. Because it is volatile, a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadUrl;

    // Whether or not the playlist was expandable
    private boolean playlistExpandable;

    // Whether playback should start from the first track once ready
    private boolean playFromStartPending;

    // Set when the instance is retained across a configuration change
    private boolean retainingConfig;

    // The list view tied to the playlist
    protected RecyclerView playlistView;
    /**
     * Created in onCreate. saveListState reads the first fully visible row from it, and
     * restoreScrollPosition scrolls back to the saved row through it.
     */
    protected LinearLayoutManager layoutManager;

    // The refresh action in the options menu
    private MenuItem refreshItem;

    // Whether or not we should show the progress indicator on the refresh action
    private boolean startProgressPending;

    // Whether or not we need to have a refresh action
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be open. Its OK and cancel listeners clear it,
     * it is saved across recreation, and while it is set onCreate loads the saved playlist with an
     * age of zero instead of one day.
     */
    boolean showingTrackInfo;

    // Used for managing the playlist
    private Playlist playlist;

    private AudioCacheController cacheBinding;

    /**
     * These view references are looked up lazily. onStop drops seekBar and titleView, and
     * playTrack drops titleView so that updatePlaybackUi takes the service's now-playing text
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // The play and pause buttons
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons makes one of these buttons visible and the other gone, so both occupy
     * the same slot in the controls.
     */
    private ImageButton pauseButton;

    /**
     * -1 means the accent colour has not been resolved yet.
     */
    int accentColor = -1;

    // Code for the last request to modify settings
    private int pendingRequestCode = -1;

    // Last track on which a modify settings action was requested
    private int pendingTrackIndex = -1;

    // The current host for the player
    private PlayerType playerType = PlayerType.STREAM;

    // Reused toast for short messages
    private Toast toast = null;

    // Tints for the controls
    private int defaultTint = 0xDFFFFFFF;
    /**
     * defaultTint colors the transport buttons and labels and marks the shuffle and repeat
     * indicators as on; themeTint is a dimmed variant of it that marks them as off.
     */
    private int themeTint = 0xDFFFFFFF;

    /**
     * serviceStarting is set before bindService and keeps onStart from binding a second time
     * before the connection callback sets serviceBound. onStop unbinds if either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Which context menu entries are offered
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected;
     * shareMenuEnabled gates the share item of the options menu instead.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on every blinker tick; true means the next tick makes the time view visible.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed, so its messages run on that thread's looper.
     * Dialog work and error toasts are posted through it so they run after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    // Used for detecting whether or not the user has rotated the display
    private int displayRotation = -1;

    // The track to autoplay, as requested in the intent
    private int autoPlayTrack = -1;

    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when the bind completes. It keeps the service reference, refreshes the controls,
        // then reconciles playlists: if the service holds a non-empty list that isSamePlaylist
        // matches, this screen adopts the service's instance; if the service holds none or an
        // empty one, this screen's list is handed to it. A different non-empty list is left alone.
        // A pending autoplay track is started before a pending play from the start.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference. audioService may still be
            // null afterwards, so each later step checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Reflect the current service state in the screen
            updatePlaybackUi();

            // Start the blinker if paused
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinker();
            }

            // Are we already playing the current playlist?
            if (playlist != null && audioService != null) {
                // Example: the service keeps playing list A while this screen has reloaded A from
                // disk. isSamePlaylist matches, so playlist is replaced by the service's object
                // and the adapter is pointed at it, which keeps the current index and row states
                // in one shared object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is zeroed and resumed playback is turned off whenever this
                        // screen gives the service a list; the same pair follows every setPlaylist
                        // in this class.
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                // autoPlayTrack comes from the launching intent. It is used once here and also
                // cancels a pending play from the start, so only one track starts.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStartPending = false;
                }
                else if (playFromStartPending) {
                    playTrack(0);
                    playFromStartPending = false;
                }
            }
            // Runs whether or not a playlist exists yet, so the shuffle and repeat icons show the
            // stored modes from the first bind.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when a bind to the cache service completes. The service is switched to one
            // cache file and then this screen's own cache file is merged in, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Initialize and populate the cache if necessary
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio550417_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinker to make the time flash when paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been looked up. With blinkState false this
            // tick hides the view, with true it shows it, and the flag then flips for the next
            // tick.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service instead of waiting for broadcasts. A position of -1 means none is
            // known; the bar then gets -1 and the label shows 0:00. It reposts itself after one
            // second only while the service reports playing, so a pause ends the loop and
            // updatePlaybackUi has to post it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Parent activity paths
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static ThemeHelper with the
        // material key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550417_activity_title);
    }

    // Toolbar support
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Called when the theme is ready
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {

        // Use the background color for the music controls
        if (backgroundColor != -1) {
            // A background of -1 means no swatch color. The toolbar color is stored and painted on
            // the music controls row only when a real color exists; the tints are applied in both
            // cases.
            toolbarColor = backgroundColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the selected colors to a bunch of controls
        applyColors(titleColor);
    }

    // Set color for various controls
    private void applyColors(int titleColor) {

        // titleColor -1 means the caller has no color, as in onCreate. The primary color of the
        // toolbar theme is then used, and if that theme attribute does not resolve, defaultTint
        // keeps its previous value.
        if (titleColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            defaultTint = titleColor;
        }

        // Now process the theme tint
        themeTint = defaultTint;
        // themeTint starts equal to defaultTint and is dimmed only when the toolbar theme
        // resolves. Only the shuffle and repeat indicators use it; the other controls get the full
        // tint.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeTint = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, themeResId), defaultTint);
        }

        ImageView gotoPlay = (ImageView) findViewById(R.id.play);
        if (gotoPlay != null) {
            gotoPlay.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView gotoPause = (ImageView) findViewById(R.id.pause);
        if (gotoPause != null) {
            gotoPause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(defaultTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }

        ImageView gotoPrev = (ImageView) findViewById(R.id.prev);
        if (gotoPrev != null) {
            gotoPrev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView gotoNext = (ImageView) findViewById(R.id.next);
        if (gotoNext != null) {
            gotoNext.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /* *******************************************************************************************
     * ***                           Playlist fetching code                                    ***
     * ******************************************************************************************* */

    /**
     * Loads a saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // Loading is asynchronous: the manager service answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. maxAge is sent as the
        // MAX_AGE_MILLISECS extra; onCreate passes one day normally and zero while track info is
        // shown or pending, and onRestart passes one day.
        Intent serviceIntent = new Intent("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.LOAD",
                null, this, Audio550417_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", "Audio550417_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Save the current playlist
    private void savePlaylist() {
        // The playlist is handed to the manager through its static setCurrentPlaylist before the
        // intent starts; the intent itself carries only the file name.
        Intent serviceIntent = new Intent("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.SAVE",
                null, this, Audio550417_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", "Audio550417_playlist.json");
        Audio550417_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /* *******************************************************************************************
     * ***                               Track info dialog                                     ***
     * ******************************************************************************************* */

    // Fill in the track info fields for the selected track
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Stream info counts only when it is non-null and not the very object returned by
        // ShoutcastInfo.empty(), since the check compares references. Example: a stream titled
        // Radio whose song is Tune gets the title Radio, a blank line, then Tune; with an empty
        // song title it is just Radio.
        if (info != null && info != ShoutcastInfo.empty()) {

            // Get the line separator
            String nl = System.getProperty("line.separator");

            // Construct the track info
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

            // Keep building
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            // Files and lookups without stream data get the plain item title and an empty stream
            // section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on every fill, so values restored from an earlier
        // saved state do not carry over into a new result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Show the dialog for the selected track
    static void showTrackInfo(final Audio550417 owner, final AudioItem item, final ShoutcastInfo info) {

        // Clears the pending lookup at once, then posts the dialog swap to the handler, so
        // removing the progress dialog and showing the info dialog run after the current callback
        // returns.
        owner.infoTask = null;
        owner.infoItem = null;
        if (owner.handler != null) {
            owner.handler.post(new Runnable() {

                @Override
                public void run() {

                    // Remove the dialog if it was previously displayed
                    owner.removeDialog(DialogId.TRACK_INFO_PENDING);

                    // Construct the data
                    owner.fillTrackInfo(item, info);

                    // Show the dialog
                    owner.infoScrollY = 0;
                    // showingTrackInfo has to be true before showDialog, because onPrepareDialog
                    // fills the info views only while it is set.
                    owner.showingTrackInfo = true;
                    owner.showDialog(DialogId.TRACK_INFO);

                    owner.isNewUrl(item.url);
                }
            });
        }
    }

    // Clear the pending lookup and the dialog's scroll position before a result is shown
    static void resetTrackInfo(Audio550417 owner) {
        owner.infoTask = null;
        owner.infoItem = null;
        owner.infoScrollY = 0;
    }

    /* *******************************************************************************************
     * ***                               Playlist management code                              ***
     * ******************************************************************************************* */

    // Update the shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // SEQUENTIAL sets the shuffle icon in the dim themeTint. SHUFFLE keeps the current
        // drawable and switches to the full defaultTint. Any other mode gets the dim look and
        // returns before the shared filter step.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            int tint;
            switch (mode) {

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = themeTint;
                    break;

                case SHUFFLE:
                    tint = defaultTint;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Apply the color to the indicator
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Changing the mode updates this screen's list, the service's list, the indicator and the
        // stored PLAYLIST_MODE preference, in that order. The options menu passes a null message,
        // so no toast appears for those changes.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's list is reshuffled only when there is no local list or hasSameOrder
        // reports a different order, so a list already shuffled above is not shuffled a second
        // time when both references point at the same object.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and loadSavedShuffleMode restores it with valueOf, so a
                // constant that is renamed makes valueOf throw on an older stored value. commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // OFF shows the repeat icon dimmed, ONE_TRACK switches to the repeat-one icon at full
        // tint, and ALL_TRACKS shows the repeat icon at full tint. The final SRC_IN filter
        // replaces any filter set inside the switch.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (mode) {

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = themeTint;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = defaultTint;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Apply the color to the indicator
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service receives the mode through its setRepeatMode method, while this screen's list
        // has its repeatMode field set directly; the stored REPEAT_MODE value is written after
        // both.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update both mode indicators
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Display a short message to the user
    private void showToast(String message) {
        // A single Toast is created lazily and reused, so a new message replaces the text of the
        // toast on screen instead of queueing another one. Null and empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Enable/disable the play/pause buttons
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button appears only when playing is true and the service is playing this
        // screen's list; while another list plays, the play button stays visible here.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        // Use the play/pause buttons to show if we're playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the service is playing the playlist shown here
    private boolean isPlayingPlaylist() {
        // False when either side is missing; otherwise the answer comes from
        // Playlist.isSamePlaylist. Most UI updates and the whole service receiver are gated on
        // this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Sync the new playlist with the one the service is using
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Called with a freshly loaded or expanded list. If the service holds no list, the new one
        // is simply handed over. If the service's list neither matches the current one nor is the
        // same playlist as the new one, the method returns and the service is not touched.
        // Otherwise the new list takes the service's current track position and player state
        // before it is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffleSeed();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If we're playing the same track and it has an index in the original but not the new one, fix it
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its item 4 is not the service's
                    // current item, so the list changed underneath. The current item is then
                    // searched in the new list by item, then by URL; if neither is found the index
                    // is -1 and the new list's own index is kept.
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // Have the new playlist display the same current item as the service's playlist
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // Make sure the new playlist knows what the service is doing
                newPlaylist.playerState = audioService.getState();
            }

            // Use this playlist with the service
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /* *******************************************************************************************
     * ***                            Ringtone manager code                                    ***
     * ******************************************************************************************* */

    // Request permission for the sound type
    private void setSoundWithPermission(int requestCode, int position) {

        // Stores the request so the dialog listeners and the permission callback know which sound
        // type and track to finish. With WRITE_EXTERNAL_STORAGE already granted the ringtone
        // service starts at once; otherwise a rationale dialog may come first, and
        // onRequestPermissionsResult finishes the job with pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Has permission been granted?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we explain why we need the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used as the request
                                        // code, since onRequestPermissionsResult switches on it to
                                        // pick the sound type.
                                        ActivityCompat.requestPermissions(Audio550417.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, forgets the pending
                                        // request, so onActivityResult will not resume it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        }
        else {

            // Is the calling function asking for a ringtone, notification or alarm change?
            switch (requestCode) {
                // Each menu group maps to a RingtoneManager type; any other code starts nothing
                // but still clears the pending fields below.
                case MENU_GROUP_SET_RINGTONE:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Clear the saved request parameters
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Request permission to write to system settings
    private void requestWriteSettingsPermission(int requestCode, int position) {

        // Explains the need first, then opens the system screen for modifying settings with
        // request code 50. onActivityResult checks canWriteSettings on return and resumes through
        // setSoundWithPermission with the stored code and track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Show a dialog to tell the user what is going on
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev455392.app990339"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Whether the app may modify system settings
    private boolean canWriteSettings() {
        // Before API level 23 there is no runtime grant for writing settings, so the result is
        // true there.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Whether the device has a phone
    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // device without a radio, counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Permission callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since each request here asks for one permission. Codes
        // other than the three sound groups go to the superclass, and the pending fields are
        // cleared afterwards whether the grant succeeded or not.
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the saved request parameters
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Callback from settings
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code used when the write-settings screen was opened. Coming back with the
        // grant resumes the stored request, which then goes through the storage permission step;
        // without the grant the stored request is dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Show a confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Present the user with a basic continue/cancel dialog
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Label for a ringtone type
    private String ringtoneTypeLabel(int ringtoneType) {
        // Unknown types throw IllegalArgumentException; in this class the callers pass only the
        // three RingtoneManager constants.
        int resourceId = 0;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    // Start the service that sets the selected track as the given sound type
    private void startRingtoneService(int position, int ringtoneType) {

        // Verify that external storage is mounted
        if (isStorageMounted()) {

            // Verify that we have a current playlist
            if (playlist != null) {

                // Get the item AudioItem, if possible
                AudioItem item = null;
                // The position may come from pendingTrackIndex, so it is range-checked before the
                // item is read; an invalid index such as -1 gives no item and the error toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    // Do not attempt to save a live stream
                    if (item.type.isLiveStream()) {
                        // Live streams are refused with a message naming the sound type. This
                        // check comes before the phone check, so a live stream on a device without
                        // a phone reports the stream reason.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can't be set on devices without a phone
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The service receives the whole item, the playlist's folder and the sound
                    // type; its outcome is broadcast as RINGTONE_SET or ERROR, which
                    // SetRingtoneReceiver is registered for.
                    serviceIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Update the current position text
    private void setCurrentTimeText(String text) {
        // Looks the view up on first use and keeps it; if the layout has no such view the text is
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Update the total duration text
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Update the current track text
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track comparisons see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Reset the seek bar and the current time
    private void resetSeekBar() {
        // Used when the service stops; unlike the idle branch of updatePlaybackUi it leaves the
        // bar's maximum and enabled state unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Start blinking the current time
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stop blinking and show the current time
    private void resetBlink() {
        // Visibility is forced back on after stopping, because stopping between ticks could leave
        // the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Whether a cached file exists
    private boolean cachedFileExists(String fileName) {
        // Null or empty names and an unbound cache service give false; otherwise the cache service
        // maps the name to a path that is checked on disk. CacheSyncTask calls this from its
        // background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // The expand request
    private void requestPlaylistExpand() {

        // Try to expand the playlist
        Intent serviceIntent = new Intent("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio550417_PlaylistManager.class);
        // An empty playlist with this screen's storage path and current modes is registered with
        // the manager before the intent starts, and the intent names the resource arrays for
        // files, titles, descriptions and types and asks for a save after expanding.
        // PlaylistManagerReceiver hides the progress again on PLAYLIST_EXPANDED or on an ERROR
        // with ERROR_EXPANDING.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Audio550417/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Audio550417_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550417_track_files);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550417_track_titles);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550417_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550417_track_types);
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", "Audio550417_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Show the progress indicator
        showRefreshAction();
    }

    // Refresh the playlist view
    private void refreshPlaylistView() {

        // Creates the adapter on first use and afterwards only swaps its playlist; the scroll
        // position saved in preferences is reapplied each time.
        if (playlistView == null) {
            return;
        }

        // If we already have an adapter connected, update it
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550417));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // If we have a track to auto play now is the time to do it
        if (playlist != null && audioService != null) {
            // Without a bound service both requests stay pending for onServiceConnected, which
            // plays them without the state checks below. Here an autoplay request is used up
            // whether or not it starts. Example: the service is paused on another playlist and
            // autoPlayTrack is 3, so playTrack(3) runs.
            if (autoPlayTrack >= 0) {

                // Are we playing this same list?
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the track only when the service is stopped, or paused on another list. A
                // track that is preparing or playing is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // If playing was requested, start now
            else if (playFromStartPending) {

                // Are we playing this same list?
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start from the beginning, on the same terms
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            else {
                // With neither request pending, playFromStartPending needs no reset.
                return;
            }

            // Reset the flag
            playFromStartPending = false;
        }
    }

    // Used for restoring the repeat and shuffle modes
    private SharedPreferences getPrefs() {
        // A named preferences file rather than getPreferences, so the modes do not depend on the
        // activity class name, unlike the list position that saveListState writes.
        return getSharedPreferences("com.mivorio.dev455392.app990339.AudioActivity", MODE_PRIVATE);
    }

    // Returns the current or restored repeat mode
    private Playlist.RepeatMode getRepeatMode() {

        // The stored preference wins. Because loadSavedRepeatMode supplies OFF when nothing is
        // stored, the playlist and service fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Returns the current or restored shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {

        // Same order as getRepeatMode: stored value first, with SEQUENTIAL as the stored default,
        // then the playlist, then the service.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Get the saved repeat mode
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    // Get the saved shuffle mode
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // Load the scroll position for the list
    private void restoreScrollPosition() {
        // Reads the listIndex written by saveListState from the activity's own preferences; with
        // nothing saved it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Keep track of what was playing when we go away
    private void saveListState() {

        // Save off the current list information
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0. This runs on every
            // pause and before a refresh request.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    // Save the playing state here as well
                    if (playlist != null) {
                        // playerState has to be non-null here, as name() is called on it; it goes
                        // out in the same commit as the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Pass along the click to the audio service
    @Override
    public final void onItemClick(int position) {

        // Does the playlist contain this position?
        if (position < 0) {
            // Negative positions such as -1 are ignored; other values go to playTrack, which
            // checks them against the adapter.
            return;
        }

        // Play it...
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Build the context menu for a track
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action, which is how
        // onContextItemSelected recovers both. A null item still gets the generic header and the
        // sound and share entries, but no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone as well as the flag, matching the check in
            // startRingtoneService.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Play it...
    private void playTrack(int position) {

        // The playlist's current index moves even when nothing plays. playlistView has to exist,
        // since its adapter is read without a null check. With an adapter item and a service, the
        // service gets the list, and the track index goes out in a play intent; if the service is
        // not bound yet, the same intent is used to bind, and onServiceConnected refreshes the
        // controls later.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Play the track only if content at the current position is present
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio550417.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Dropping titleView makes updatePlaybackUi treat the title as unset and take the
            // service's now-playing text.
            titleView = null;

            // Let it know we're coming...
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Reflect the state of the service in the controls
    private void updatePlaybackUi() {
        // There are two outcomes. When the service plays this screen's list, the bar is enabled,
        // sized to the track duration and set to the position, a seek listener is attached, and
        // the one-second poll starts if playing. Otherwise every control goes back to the idle
        // look and the list is redrawn. A duration or position of -1 shows 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or still shows no_track, so an
                    // error message set by the receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call and replaces the previous one. Only user
                // drags seek, and only while this list is the one playing; the time label follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled, both times read 0:00, the title shows no_track and
            // the time is made visible again.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Get a string that can be used for analytics for an event name
    private static String analyticsEventName() {
        // Example: gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /* *******************************************************************************************
     * ***                             Android lifecycle events                                ***
     * ******************************************************************************************* */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio550417_activity_title);

        // Set up the music controls
        ViewStub stubMusic = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from the stub with NO_ID, so the inflated layout keeps its own
        // ids; if inflation yields nothing the stub is hidden.
        if (stubMusic != null) {
            stubMusic.setLayoutResource(R.layout.music_controls);
            stubMusic.setInflatedId(ViewStub.NO_ID);
            View musicControls = stubMusic.inflate();
            if (musicControls == null) {
                stubMusic.setVisibility(View.GONE);
            }
        }

        // Get references to the common buttons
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
        ImageButton gotoPrev = (ImageButton) findViewById(R.id.prev);
        if (gotoPrev != null) {
            gotoPrev.setOnClickListener(this);
        }
        ImageButton gotoNext = (ImageButton) findViewById(R.id.next);
        if (gotoNext != null) {
            gotoNext.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which spares it some layout passes.
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the accent colour
        if (accentColor == -1) {
            // The -1 check keeps an already resolved value from being resolved again.
            accentColor = AdTypeResolver.resolve(this);
        }

        // Retrieve saved instance state
        boolean needInfo;
        if (savedInstanceState != null) {
            // needInfo becomes true when the dialog was open or a lookup was pending; in both
            // cases the saved playlist is loaded below with an age of zero.
            needInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                needInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            needInfo = false;
        }

        // Did the activity launch with a specific item to play?
        Intent intent = getIntent();
        if (intent != null) {
            // Not when the screen is made anew from its saved state: it has already acted on it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStartPending = false;

        // Load the saved playlist
        if (!Audio550417_PlaylistManager.isLoading(this)) {
            // If the manager is not already loading, the resource arrays decide. An expandable
            // list is loaded from the saved JSON and needs the refresh action; a fixed list is
            // built from resources and shown at once. While a load is in progress, the playlist
            // arrives later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550417_track_types, R.array.Audio550417_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needInfo ? AUTO_REFRESH_MILLISECONDS_DAY : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = "Audio550417/playlist_3";
                builder = builder.fromResources(this, R.array.Audio550417_track_files,
                        R.array.Audio550417_track_titles, R.array.Audio550417_track_descriptions,
                        R.array.Audio550417_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Ensure that a refresh action appears if needed when expanding
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; only a fresh launch computes them
                // while a load runs, and an expand that is already running shows its progress
                // right away.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550417_track_types, R.array.Audio550417_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio550417_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use the user's volume controls to adjust audio playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update the display
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Complete the UI setup
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting) {
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then reconciles the playlists and refreshes the controls.
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app990339.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered with the local broadcast manager only when its field is
            // null; onStop unregisters and nulls all three, so the next start registers fresh
            // ones.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Drawn at once with whatever service reference remains from before; onServiceConnected
        // repeats the update once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the stored manager status decides what happens on return: EXPANDED
        // asks for a fresh expand, SAVED reloads from disk with the one-day age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio550417_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AUTO_REFRESH_MILLISECONDS_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless a save is already running, then cancels the cache scan,
        // unbinds, unregisters the receivers and drops the cached seek bar and title views.
        if (playlistExpandable && !Audio550417_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A starting bind counts because bindService has already been called, and each bind has to
        // be paired with one unbindService.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Collapsing the refresh action also clears startProgressPending, so the next options menu
        // does not restart the progress.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    // Handles incoming intents from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles incoming intents
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's current list with the stored modes, sync it
         * with the service and redraw. Only LOADED saves the list back and refreshes the playback
         * controls, and only EXPANDED hides the progress indicator. NOT_LOADED turns into an
         * expand request, so a failed load leads to building the list anew.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Are we working on the same playlist that the service is?
                boolean samePlaylist = true;
                // samePlaylist is computed before the list is replaced. It is false without a
                // service or when the service holds a different list, and a service with no list
                // counts as the same. Example: with no service it is false, so the block below
                // that uses audioService is skipped.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                // Create the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio550417_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Hands the list, now carrying the stored modes and synced index, back to the
                    // manager to be written.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the playback UI
                    updatePlaybackUi();

                    // Start the blinker if paused
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }
            }

            // Try to expand the playlist instead
            else if ("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Are we working on the same playlist that the service is?
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                // Create the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio550417_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Make sure we hide the progress indicator
                hideRefreshAction();

            }
            else if ("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev455392.app990339.Audio550417.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf throws if the extra is not a
                // PlaylistStatus name.
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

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

    // Handles incoming intents
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do at this point
            }
            else if ("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do at this point
            }
        }
    }

    /**
     * Scans the cache on a background thread. activity has to be assigned before execute, because
     * doInBackground reads it without a null check; the Boolean result tells onPostExecute whether
     * to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio550417 activity;

        @Override
        protected final void onCancelled() {
        }

        // Scan for items that are cached or queued and update their state
        @Override
        protected final Object doInBackground(Object[] params) {

            // With a service, each item is reconciled in turn: pinned entries lose the pin if
            // caching is off or the file is gone; DOWNLOADED entries are pinned when the file
            // exists and drop to NONE otherwise; QUEUED entries start downloading when
            // auto-download is on; PLAYING or STREAMING entries that are not the current item
            // become STOPPED; and the current item takes STREAMING, PLAYING or PAUSED from the
            // service. Without a service only the first two rules run.
            boolean anyUpdated = false;

            // Do we have a playlist and cache service to work with?
            if (activity.playlist != null && activity.cacheService != null) {

                // The settings we're using
                boolean cacheDownloads = CacheSettings.isCacheEnabled();
                boolean prequeueStreams = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Are we playing the same thing as the current playlist?
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Find what we're playing, if possible
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {

                        // Quit when cancelled
                        if (isCancelled()) {
                            // Cancellation is checked once per item; updates already made stay in
                            // the cache.
                            return anyUpdated;
                        }

                        // Get the item and its URL
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String checkUrl = item.url;

                            // Is this the current item?
                            boolean isCurrentItem = item.isSameAs(playingItem);

                            if (activity.cacheService.isDownloaded(checkUrl)) {
                                // isDownloaded is checked first, so the entry returned here is
                                // used without a null check.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(checkUrl);

                                // Handle pinned cache entries
                                if (cacheItem.pinned) {

                                    // If the item isn't there, remove it
                                    if (!(cacheDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Example: with caching turned off in settings the pin is
                                        // removed even if the file still exists on disk.
                                        activity.cacheService.setItemFlag(checkUrl, false);
                                        anyUpdated = true;
                                    }
                                }

                                // Forget about any downloads that aren't on the device anymore
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(checkUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(checkUrl, CacheItem.Status.NONE);
                                    }
                                    anyUpdated = true;
                                }

                                // Do we have any item still waiting to be added to the cache?
                                CacheItem.Status itemState = cacheItem.status;
                                if (prequeueStreams && itemState == CacheItem.Status.QUEUED) {

                                    // It's valid, request the download now
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }

                                // Either streaming or playing
                                else if ((itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // A leftover PLAYING or STREAMING status on a track that is
                                    // not the one playing from this list is reset to STOPPED.
                                    activity.cacheService.setItemStatus(checkUrl, CacheItem.Status.STOPPED);
                                    anyUpdated = true;
                                }
                            }

                            // Are we playing this item?
                            if (playingThisPlaylist && isCurrentItem) {
                                // Runs for the current item even when it is not in the cache,
                                // setting its status from the service; a stopped service leaves
                                // the status unchanged.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status newState = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    activity.cacheService.setItemStatus(checkUrl, newState);
                                    anyUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(checkUrl, CacheItem.Status.PAUSED);
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = activity.playlist.size();
                    // The loop condition checks cancellation before each item.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String checkUrl = item.url;
                            if (activity.cacheService.isDownloaded(checkUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(checkUrl);
                                if (cacheItem.pinned) {
                                    if (cacheDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        // continue skips setting anyUpdated for entries that need
                                        // no change.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(checkUrl, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(checkUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(checkUrl, CacheItem.Status.NONE);
                                    }
                                }
                                anyUpdated = true;
                            }
                        }
                    }
                }
            }

            return anyUpdated;
        }

        // Called on the main thread at the completion of the task
        @Override
        protected final void onPostExecute(Object result) {

            // Refresh the list if anything changed
            Boolean any = (Boolean) result;
            // A cancelled task or a false result leaves the list as it is; the cast expects the
            // autoboxed Boolean returned by doInBackground.
            if (!isCancelled() && any && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Handles incoming intents
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored unless the service's list is this screen's, so playback
            // started elsewhere does not touch these controls. Every state change also redraws the
            // list so the row icons follow the state.
            String action = intent.getAction();

            // Nothing to do if the service isn't playing the same list we're showing
            if (!isPlayingPlaylist()) {
                return;
            }

            // Process the incoming change
            if ("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf below throws if this extra is missing or not a State name.
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);

                // Reflect the new state
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before any
                        // audio plays.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Set the track label and reset the time display
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Remove the last title if we haven't explicitly cleared it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped blanks any title other than the no_track text, error
                            // messages included.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing reruns the full update, which sets the duration and restarts the
                        // one-second poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the position as it is and starts the blink.
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // Need to update the list icons
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the track position
            else if ("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app990339.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // Update the now playing text
            else if ("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title holds
                // other text, the new text is replaced by an empty title, matching the Stopped
                // handling; when the title is no_track, the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED".equals(action)) {

            }

            // Display a message to the user
            else if ("com.mivorio.dev455392.app990339.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Listen for the user's clicks
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        // All the handled clicks
        int id = view.getId();
        // Play sends the current index of this screen's list, or 0 without a list, after handing
        // the list to the service so the index refers to it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Audio550417.this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        Audio550417.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio550417.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingPlaylist also guarantees a non-null service for the intent. When another
            // list or nothing is playing, previous and next only move this list's current index
            // and redraw, so the next play starts there.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio550417.this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        Audio550417.this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes based on the stored value.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Only keep the share option if it is enabled
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; if showRefreshAction ran
        // before the menu existed, startProgressPending makes it expand now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is checked for any mode other than the two named below.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Cancels a running metadata task and drops the service reference; the unbind itself
        // happens in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch(item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, so restoreScrollPosition can return to it
            // when the expanded list arrives.
            case R.id.refresh:
                saveListState();
                requestPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries do nothing without a playlist, and the click then goes on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareBody = "";
                // Share text prefers the service's now-playing title, followed by the URL for
                // remote items; then this list's current track; and if both are empty, the
                // listening_to text with the label from AdTypeResolver. Example: a remote item
                // titled Song gives the listening_to text for Song, a space and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += nowPlayingItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = buildNowPlayingText(playlist.getCurrent());
                }
                String text = shareBody.length() == 0
                        ? getString(R.string.listening_to, AdTypeResolver.getLabel(this, accentColor)) : shareBody;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so the superclass also receives the click.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Call the default implementation if we didn't handle the click
        return handled || super.onOptionsItemSelected(item);
    }

    // Called when the activity loses foreground state
    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position
        saveListState();
        retainingConfig = false;
    }

    // Push the track info fields to the views of the track info dialog
    static void refreshTrackInfoViews(final Audio550417 owner) {
        // Each optional section, namely artist, album, year, stream info and description, is shown
        // with its heading and divider only when its text is non-empty, and hidden completely
        // otherwise; a missing title shows track_has_no_title. The saved scroll is restored only
        // when a description is present, by a scrollTo posted to run after this method returns.
        View infoView = owner.infoView;
        if (infoView == null) {
            return;
        }

        // Get the title
        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText((owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0) ? owner.trackInfoTitle : owner.getString(R.string.track_has_no_title));
        }

        // Update the artist, if present
        View artistHeading = infoView.findViewById(R.id.artist_heading);
        View artistLine = infoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
        if (owner.trackInfoArtist != null && owner.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(owner.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update the album name, if present
        View albumHeading = infoView.findViewById(R.id.album_heading);
        View albumLine = infoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
        if (owner.trackInfoAlbum != null && owner.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(owner.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        // Update the year, if present
        View yearHeading = infoView.findViewById(R.id.year_heading);
        View yearLine = infoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
        if (owner.trackInfoYear != null && owner.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(owner.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        // Update the shoutcast info, if present
        if (owner.trackInfoShoutcast != null && owner.trackInfoShoutcast.length() > 0) {
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(owner.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            hideShoutcastInfo(owner);
        }

        // Update the description, if present, and scroll to the last position
        View descriptionHeading = infoView.findViewById(R.id.description_heading);
        View descriptionLine = infoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
        if (owner.trackInfoDescription != null && owner.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(owner.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, owner.infoScrollY);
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
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    // Hide the shoutcast heading, line and text of the track info dialog
    static void hideShoutcastInfo(Audio550417 owner) {
        if (owner.infoView == null) {
            return;
        }
        View shoutcastHeading = owner.infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = owner.infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) owner.infoView.findViewById(R.id.shoutcast_text);
        if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
        }
    }

    /**
     * Prepare runs every time a managed dialog is shown. For TRACK_INFO the views are filled from
     * the fields. For TRACK_INFO_PENDING the pending infoItem picks the work: a live stream with a
     * URL not marked bad starts a ShoutcastInfoTask, a live stream with that URL shows the info at
     * once with empty stream data, an asset starts an AssetMetadataTask on an opened descriptor,
     * and anything else starts a StreamMetadataTask. Without an item an error toast is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DialogId.TRACK_INFO) {

            if (showingTrackInfo) {
                refreshTrackInfoViews(this);
            }
        }

        else if (id == DialogId.TRACK_INFO_PENDING) {

            // Get the item, if it was saved across a state change
            final AudioItem resumeItem = infoItem;

            // Start the async task to collect information for the selected item, if possible
            if (resumeItem != null) {

                if (resumeItem.type.isLiveStream()) {

                    // We need a new HTML sample, go get it
                    if (isNewUrl(resumeItem.url)) {
                        // infoItem stays set while the task runs, so a saved state can restart the
                        // lookup.
                        infoItem = resumeItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio550417AudioListener(this, resumeItem));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{resumeItem.url});
                        return;
                    }

                    // If we don't need to re-download the HTML, just give the empty info instead
                    showTrackInfo(this, resumeItem, ShoutcastInfo.empty());
                    return;
                }

                // Determine the type of task to run
                infoItem = resumeItem;
                TrackInfoCallback callback = new Audio550417TrackInfoCallback(this, resumeItem);
                if (resumeItem.isAsset()) {
                    AssetMetadataTask assetsTask = new AssetMetadataTask(callback);
                    infoTask = assetsTask;

                    // Load the asset
                    try {
                        String uri = resumeItem.url;

                        // Is there a mapping to asset folder?
                        String folder = Playlist.folderOf("Audio550417/playlist_3");
                        // Example: folder music and url a.mp3 give music/a.mp3; a null or empty
                        // folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetsTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and an
                        // Audio550417Refresher for the item is posted to the handler.
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Audio550417Refresher(this, resumeItem));
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{resumeItem.url});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast says so. The
            // removal is posted so it runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Audio550417ErrorToast(this));
            }
        }
    }

    // Handle context menu clicks
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateContextMenu, and -1 goes to the
        // superclass. Track info stores the item and shows the progress dialog, whose prepare step
        // starts the lookup.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem selectedItem;

        // Show the track info
        if (group == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    infoItem = selectedItem;
                    showDialog(DialogId.TRACK_INFO_PENDING);
                }
            }
            return true;
        }

        switch (group) {

            // Set the ringtone to the selected file
            case MENU_GROUP_SET_RINGTONE:
                // Each sound type first checks the write-settings grant: with it the storage
                // permission step runs, and without it the settings screen is requested first and
                // the flow resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
                    }
                }
                break;

            // Set the notification sound to the selected file
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            // Set the alarm sound to the selected file
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                    }
                }
                break;

            // Handle the share item
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;

                    // Get the message to send
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            String text = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AdTypeResolver.getLabel(this, accentColor))
                                    : nowPlayingText;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Download the selected item and play it when done
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A play intent for the service is wrapped in a PendingIntent and handed
                        // to the cache download with autoplay set. It carries the index, playlist
                        // id, manager prefix, title and a second PendingIntent that reloads the
                        // saved playlist. Each PendingIntent takes a fresh request code from
                        // IdGenerator, so an earlier one with other extras is not matched and
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev455392.app990339.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550417_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app990339.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio550417_PlaylistManager.createLoadIntent(this, "Audio550417_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the call is made directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(selectedItem.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download the selected item
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadFile(selectedItem.url);
                        }
                    }
                }
                break;

            // Cancel the download of the selected item
            case 13:
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            // Play the selected item
            case 14:
            // Groups 14 and 15 both play the track, with the same analytics calls as a row click.
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause the selected item
            case 16:
                // Pause applies only when the chosen row is the current track of the list the
                // service is playing; stop below uses the same test.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio550417.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Stop the selected item
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio550417.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Reset the playback position of the selected item
            case 18:
                // Reset rewinds the playing track through the service and zeroes its stored
                // progress; for any other track only the stored progress is zeroed, which needs
                // the cache service. The list redraws only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean issuedReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(position), 0);
                        }
                        issuedReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(position), 0);
                        issuedReset = true;
                    }
                    if (issuedReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the downloaded file of the selected item
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete goes through the bound cache service when present, otherwise
                        // through a DELETE intent to AudioCacheService.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(selectedItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Whether external storage is mounted
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Show the refresh action
    private void showRefreshAction() {
        // Before the options menu exists the request is remembered in startProgressPending and
        // applied in onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    // Hide the refresh action
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /* *******************************************************************************************
     * ***                           Code to support track info display                        ***
     * ******************************************************************************************* */

    /**
     * A dialog ID in a friendlier form
     */
    final class DialogId {

        /**
         * Managed dialog ids for showDialog and removeDialog; TRACK_INFO_PENDING is the progress
         * dialog shown while metadata loads.
         */
        static final int TRACK_INFO = 2;
        static final int TRACK_INFO_PENDING = 3;

    }

    // Create the dialog
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        // Each managed dialog is created once and reused until removeDialog; the info layout is
        // kept in infoView so refreshTrackInfoViews can fill it on each prepare.
        Dialog dialog;

        switch (dialogId) {

            // Show track information
            case DialogId.TRACK_INFO:

                // Inflate the view to be hosted inside the dialog
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Now create the dialog
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // prepare does not refill the dialog and a recreated
                                        // screen loads the playlist with the normal age.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            // Display a progress dialog while an async task is pending
            case DialogId.TRACK_INFO_PENDING:

                ProgressDialog pendingDlg = new ProgressDialog(this);
                dialog = pendingDlg;
                pendingDlg.setMessage(getString(R.string.getting_track_info));
                pendingDlg.setIndeterminate(true);
                pendingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancel the info operation
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops the task and removes the dialog, so
                        // the next lookup creates it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DialogId.TRACK_INFO_PENDING);
                        }
                    }
                });
                break;

            default:

                // Call the base activity to try to handle this dialog
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    // Whether the URL differs from the last one whose HTML could not be used
    private boolean isNewUrl(String url) {
        // Example: with lastBadUrl null, any non-null url gives true; a url equal to lastBadUrl
        // gives false; a null url gives false.
        return url != null && !url.equals(lastBadUrl);
    }

    // Save the track info state to the saved state bundle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate needs to rebuild the track info flow, namely a pending lookup item,
        // the info texts and the dialog's scroll, plus refresh and title state. The scroll is read
        // from the live view only while the dialog shows; otherwise no scroll key is written and
        // onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View currentView = infoView.findViewById(R.id.scrollview);
            if (currentView != null) {
                infoScrollY = currentView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Create the track share text
    private String buildNowPlayingText(AudioItem item) {

        // Builds the title with optional metadata in parentheses, appends the URL for remote
        // items, and falls back to the URL when there is no title; the result is wrapped in the
        // listening_to string even when empty. Example: title Song, artist A and year Y give Song
        // (A, Y); with only a year, Song (Y).
        String nowPlayingText = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                // Get the additional metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Collect the available metadata
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Build the text
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";

                    // Artist is available so use it
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    title = metadata + ")";
                }

                // Add the stream URL if it's a stream
                if (item.isRemote()) {
                    // title is non-empty at this point, so a space separates it from the URL.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    nowPlayingText = title;
                }
            } else {

                // No title, use the file name
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // Use the audio layout
    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which has to contain the ids looked up in this class,
        // such as recycler, music_controls and seekbar.
        setContentView(R.layout.audio_main);
    }
}
