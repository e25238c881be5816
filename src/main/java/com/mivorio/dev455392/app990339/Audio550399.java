package com.mivorio.dev455392.app990339;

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
import android.text.format.DateUtils;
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
import java.util.EnumSet;

public class Audio550399
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean debugMode = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is its
     * only user here, asking it about the "material" name.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Assigned in onCreate and dereferenced without a null check by playTrack, onServiceConnected,
     * refreshPlaybackUi, onClick and the receivers, so those paths assume onCreate has already
     * run.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field because saveScrollState reads the first fully visible row from it and
     * restoreScrollPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * In-process broadcast manager; onStart registers the three receivers on it and onStop
     * unregisters them, so broadcasts reach this screen only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null, and onStop unregisters and nulls it, so a second onStart cannot register the same
     * receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet resolved; onCreate replaces it with AdTypeResolver.resolve, and both share
     * paths pass it to AdTypeResolver.getLabel for their fallback text.
     */
    int accentColor = -1;
    /**
     * Last toolbar swatch other than -1 handed to onToolbarSwatchReady, painted as the background
     * of the music controls.
     */
    private int toolbarColor;

    /**
     * Set and cleared by serviceConnection and cleared again in onStop after unbinding; playTrack
     * binds anew when this is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so onStart does not issue a
     * second bind while the first is still connecting.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches read when building and handling the track context menu; shareMenuEnabled
     * instead decides whether the options-menu share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, -1 for none; whichever
     * of onServiceConnected and refreshList first sees both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the same two methods start track 0 and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * True when Playlist.isExpandable says the track list must go through the playlist manager
     * service instead of being built from resources; saved in the instance state, it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Compared by isNewUrl and kept across recreation under the "LastBad7Html" key; a live stream
     * whose URL equals it gets empty stream info instead of a network lookup.
     */
    volatile String lastBadUrl;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it survives recreation in the saved state.
     */
    private boolean needRefresh;
    /**
     * Refresh item found in onCreateOptionsMenu, or null before the menu exists or after the item
     * was removed; showRefresh and hideRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * The list this screen shows; besides being built in onCreate it is swapped for the service's
     * own object in onServiceConnected and for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected leaves it as it was and clears only serviceBound.
     */
    private AudioService audioService;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by cacheConnection; while it is null the context-menu download and delete actions reach
     * AudioCacheService through startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController pendingCache;

    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu calls showRefresh again when it finds this set, and the flag survives
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Cached title view; playTrack and onStop null it, which forces a fresh findViewById and makes
     * refreshPlaybackUi rewrite the title from the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Full-strength colour for the play, pause, prev and next buttons, the text views and the
     * active shuffle or repeat states; applyTheme replaces this starting value.
     */
    private int defaultColor = 0xDFFFFFFF;
    /**
     * Dimmed colour for inactive shuffle and repeat indicators, derived from defaultColor in
     * applyTheme.
     */
    private int tintColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Visibility the next blink tick gives the current-time view; each tick applies it and then
     * flips it.
     */
    private boolean textBlinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, so the runnables showTrackInfo and
     * onPrepareDialog post run on that thread.
     */
    final Handler handler = new Handler();

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it, onPrepareDialog fills the dialog only while it is set, and it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int infoScrollY;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; null until that dialog is
     * first built.
     */
    private View infoView;
    /**
     * Sound request carried across the confirm dialog, the runtime permission request and the
     * system write-settings screen: a GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM code and a
     * track index, both -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Fixed file name, not the class name, so a screen built on this one reads and writes the same
     * shuffle and repeat choices.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev455392.app990339.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName()
    {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both keys store enum names, written with name() and read back with valueOf.
     */
    private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The bound service runs in this process, so the IBinder is this app's ServiceBinder
            // and its reference yields the AudioService instance.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Redrawn before the playlist hand-over below, using the service's current playlist to
            // decide whether the controls show live state.
            refreshPlaybackUi();

            // Connecting to a service already paused on this playlist starts the time blinking, as
            // a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                // If paused, start blinking out the time
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // With both sides present they agree on one playlist: the screen adopts the service's
            // when it is the same list, or gives its own to a service that has none.
            if (playlist != null && audioService != null)
            {
                // See if service is already playing the same playlist
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0))
                {
                    if (playlist.isSamePlaylist(p))
                    {
                        // Use service playlist since it is likely shuffled same as service
                        playlist = p;
                        // The start index and resume flag are reset here as in the other hand-over
                        // paths, so a stale resume point is not replayed.
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if (a != null)
                            a.setPlaylist(p);
                    }
                }
                else
                {
                    // Service playlist is empty so pass current list
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // The auto-play request is consumed once; clearing both fields stops a later
                // reconnect from starting the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The mode getters read saved preferences first, so the indicators show the user's
            // stored choice, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects "audio_cache.dat" and then merges
     * this screen's getCacheFileName() file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeCacheFile(getCacheFileName());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // pendingCache is dropped together with the connection.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Tick action for the pause blink: toggles the current-time view between visible and
     * invisible; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Seek-bar poller: reads the service position, moves the bar and time label, and reposts
     * itself every 1000 ms while the service reports playing, so the chain ends on the first tick
     * after playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Keep updating seekbar as long as we are playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily because the controls come from a ViewStub; when the layout has no
     * time view the text is dropped.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Marks the track current in the screen's playlist, hands the whole playlist to the service,
     * and sends a play intent carrying the index. The item comes from the adapter, which holds the
     * same playlist; without an adapter item or a service nothing is sent. When not bound, the
     * same intent is used to bind, and onServiceConnected then redraws the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // Set even when no play intent follows, so the list selection still moves.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (a != null) ? a.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            // Uses the connected service's own play action and class as the target.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", position);

            startService(intent);

            // Forgetting the view makes the next refreshPlaybackUi take the title from the
            // service's now-playing text.
            titleView = null;

            // audioService can still be set while serviceBound is false after a disconnect;
            // binding again with the play intent restores the connection.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each group id names a context-menu action and the item id carries the track position; the
     * ringtone, notification and alarm ids double as runtime-permission request codes in
     * setAsSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_NOTIFICATION = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ONLINE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PLAY_FROM_START = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Builds the long-press menu for one row. Only valid positions get a menu; the header is the
     * item's title, and the sound and share entries depend on the feature switches, with the
     * ringtone entry also requiring a telephony radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        Playlist p = playlist;
        if (p != null && p.isValidIndex(position))
        {
            AudioItem item = p.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // No item at a valid index: a generic header and no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice: the item id is the track position and the group id the
     * action. A position of -1 and unknown groups go to the base class; every handled group
     * returns true even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case GROUP_RINGTONE:
                // Sound actions need WRITE_SETTINGS first; without it the user is sent to the
                // system settings screen, and onActivityResult resumes the request on return. The
                // notification and alarm cases below take the same two steps.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(GROUP_RINGTONE, position);
                    }
                    else
                    {
                        setSettingsPermissionThenSet(GROUP_RINGTONE, position);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(GROUP_NOTIFICATION, position);
                    }
                    else
                    {
                        setSettingsPermissionThenSet(GROUP_NOTIFICATION, position);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(GROUP_ALARM, position);
                    }
                    else
                    {
                        setSettingsPermissionThenSet(GROUP_ALARM, position);
                    }
                }
                break;

            // Sends plain text to any app that handles ACTION_SEND; the text comes from
            // buildListeningText, which wraps title, details and remote URL in the listening_to
            // string.
            case GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null)
                        {
                            String title = buildListeningText(ai);
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, AdTypeResolver.getLabel(this, accentColor));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case GROUP_PLAY_NOTIFICATION:
                // Download an audio file and play it when the download completes
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be cached; other
                    // choices do nothing.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        // A fresh request code per download keeps each PendingIntent distinct,
                        // since Android treats PendingIntents that differ only in extras and share
                        // a request code as the same one.
                        int requestCode = IdGenerator.next();

                        PendingIntent pendingIntent = createPlayIntent(ai, requestCode, position);

                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // If cache service is running, call directly
                                cacheService.downloadWithOptions(ai.url, false, true, pendingIntent);
                            }
                            else
                            {
                                // If cache service is not running, use an intent to start it
                                Intent cacheIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // The extras carry the same URL, autoplay flag and PendingIntent
                                // that downloadWithOptions receives on the direct path.
                                cacheIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", ai.url);
                                cacheIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same as the previous case but without an autoplay intent; AUTOPLAY is sent as false.
            case GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // If cache service is running, call directly
                            cacheService.downloadFile(ai.url);
                        }
                        else
                        {
                            // If cache service is not running, use an intent to start it
                            Intent cacheIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", ai.url);
                            cacheIntent.putExtra("com.mivorio.dev455392.app990339.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Removes the cached copy of the chosen track, directly or through a DELETE intent to
            // AudioCacheService.
            case GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(ai.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev455392.app990339.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", ai.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling has no intent fallback: with no bound cache service nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null)
                        {
                            cacheService.cancelDownload(ai.url);
                        }
                    }
                }
                break;

            // Both play groups start the chosen track through playTrack in the same way.
            case GROUP_PLAY:
            case GROUP_PLAY_ONLINE:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Stashes the item and opens the progress dialog; onPrepareDialog, which runs on every
            // showDialog, starts the actual metadata lookup for pendingItem.
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        pendingItem = ai;
                        showDialog(DIALOG_METADATA);
                    }
                }
                break;

            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; otherwise the choice is consumed silently.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null)
                {
                    Playlist p = playlist;
                    if (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    Playlist p = playlist;
                    if (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Rewinds the chosen track: if it is the one playing, the service seeks to 0; in both
            // branches the cache service's stored progress for its URL is reset to 0 when that
            // service is bound. The list is redrawn only when something changed.
            case GROUP_PLAY_FROM_START:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    Playlist p = playlist;
                    if (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.updateProgress(p.getUrl(position), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(p.getUrl(position), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; with lastBadUrl "u", isNewUrl("u") is
     * false, isNewUrl("v") true and isNewUrl(null) false.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Metadata lookup in flight, or null; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    AsyncLoader currentTask;
    /**
     * Item whose info the progress dialog is fetching; saved in the instance state so a recreated
     * screen restarts the lookup when the dialog is prepared again.
     */
    AudioItem pendingItem;

    /**
     * Ids for the Activity managed-dialog API: showDialog builds each dialog once through
     * onCreateDialog and calls onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA = 3;

    /**
     * Builds the PendingIntent that plays a track once its download finishes: a PLAY intent to
     * AudioService with the track index, player type 0, playlist id, this screen's manager prefix
     * and the title, plus a nested PendingIntent that sends the manager's load intent for this
     * screen's playlist file. requestCode makes the outer intent unique; the nested one gets its
     * own code from IdGenerator.
     */
    private PendingIntent createPlayIntent(AudioItem item, int requestCode, int position)
    {
        Playlist currentPlaylist = playlist;
        String title = item.title;

        // Create intent to start audio service and pass all parameters
        Intent intent = new Intent("com.mivorio.dev455392.app990339.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);

        if (currentPlaylist != null)
        {
            // Without a playlist the intent carries no PLAYLIST_ID extra.
            intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_ID", currentPlaylist.id);
        }

        intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_MANAGER_PREFIX",
                getManagerPrefix());

        // Null or empty titles are left out.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev455392.app990339.extra.TITLE", title);
        }

        Intent loadIntent = newLoadIntent(getPlaylistFileName());
        intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year in brackets
     * joined by ", ", then the URL for remote items, all passed into the listening_to string. With
     * title "Song", album "A", no artist and year "2001" the inner text is "Song (A, 2001)". With
     * no title the inner text is just the URL, or empty when that too is missing.
     */
    private String buildListeningText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                title = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The brackets appear only when at least one detail is present; with only the
                // artist "B" the result is "Song (B)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    String infoText = title + " (";

                    if (hasAlbum)
                    {
                        infoText += album;

                        if (hasArtist)
                        {
                            infoText += ", " + artist;
                        }

                        if (hasYear)
                        {
                            infoText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        infoText += artist;

                        if (hasYear)
                        {
                            infoText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        infoText += year;
                    }

                    infoText += ")";
                    title = infoText;
                }

                // Remote items add their URL after a space, giving "Song (B)" followed by a space
                // and the URL.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    title = item.url;
                }
            }
        }

        // The inner text is always formatted into the listening_to string, even when it is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Fields shown by the track-info dialog; onSaveInstanceState stores them and onCreate reads
     * them back.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Ends the lookup and clears the track-info fields, so that no stale value shows.
     */
    static void clearTrackInfo(Audio550399 owner)
    {
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = "";
    }

    /**
     * A newly shown track-info dialog always opens scrolled to the top.
     */
    static void refreshTrackDialog(Audio550399 owner)
    {
        owner.infoScrollY = 0;
    }

    /**
     * Finishes a metadata lookup: clears the in-flight task and item at once, then on the
     * handler's thread removes the progress dialog, fills the info fields from the item and any
     * stream metadata, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_METADATA);

                    String shoutcastInfo = "";

                    // Compared by reference, so only the exact object ShoutcastInfo.empty()
                    // returns counts as no metadata; any other instance is formatted.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        String line = System.getProperty("line.separator");

                        // With a song title the dialog title is the item title, a blank line, then
                        // the song; without one it is the item title alone.
                        infoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + line + line + metadata.getSongTitle()
                                : item.title;

                        // Any non-zero status is shown as online.
                        String status = (metadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        String currentListenerCount = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenerCount = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenerCount = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines joined with the platform line separator: status, current with
                        // unique listeners, peak, maximum and bitrate.
                        shoutcastInfo = status +
                                line + currentListenerCount +
                                line + peakListenerCount +
                                line + maxListenerCount +
                                line + bitRate;
                    }
                    else
                    {
                        infoTitle = item.title;
                    }

                    infoShoutcast = shoutcastInfo;

                    // This path has no album, artist or year, so fillTrackInfoViews hides those
                    // sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new dialog opens scrolled to the top; showingTrackInfo is set before
                    // showDialog because onPrepareDialog fills the fields only while it is true.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Second step of setting a sound, taken once WRITE_SETTINGS is granted: records the request,
     * then checks storage permission. Without it, the system request (after a rationale dialog
     * when Android asks for one) uses the group id as request code and onRequestPermissionsResult
     * finishes the job. With it, the group maps to a RingtoneManager type and setAsSound runs at
     * once.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the group id recorded above, so
                                // onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio550399.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after running, so a later result cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when WRITE_SETTINGS is not granted: records the request and asks for
     * confirmation; OK opens the system write-settings screen for this package with request code
     * 50, which onActivityResult handles.
     */
    private void setSettingsPermissionThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for that one package, so this
                        // string has to match the app's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app990339"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Used only through getPlaylistFileName, which a screen built on this one can override.
     */
    private static final String PLAYLIST_FILENAME = "Audio550399_playlist.json";

    // What this screen names as its own: a screen built on it (Audio550401) overrides these.

    protected int getTitleId()
    {
        return R.string.Audio550399_activity_title;
    }

    protected int getTrackFilesId()
    {
        return R.array.Audio550399_track_files;
    }

    protected int getTrackTitlesId()
    {
        return R.array.Audio550399_track_titles;
    }

    protected int getTrackDescriptionsId()
    {
        return R.array.Audio550399_track_descriptions;
    }

    protected int getTrackTypesId()
    {
        return R.array.Audio550399_track_types;
    }

    protected int getRowLayoutId()
    {
        return R.layout.audio_list_row_audio550399;
    }

    /**
     * Storage path given to both Playlist.Builder uses here; onPrepareDialog also takes its folder
     * part to locate asset tracks.
     */
    protected String getPlaylistPath()
    {
        return "Audio550399/playlist_0";
    }

    protected String getPlaylistFileName()
    {
        return PLAYLIST_FILENAME;
    }

    protected String getCacheFileName()
    {
        return "Audio550399_cache.dat";
    }

    protected Class<?> getManagerClass()
    {
        return Audio550399_PlaylistManager.class;
    }

    /**
     * Prefix of every manager action and broadcast this screen sends or listens for, so it decides
     * which manager broadcasts reach PlaylistManagerReceiver.
     */
    protected String getManagerPrefix()
    {
        return Audio550399_PlaylistManager.getActionPrefix();
    }

    /**
     * Manager state that onCreate, onRestart and onStop consult before starting a load, save or
     * expand.
     */
    protected PlaylistStatus getManagerStatus()
    {
        return Audio550399_PlaylistManager.getStatus(this);
    }

    protected Intent newLoadIntent(String filename)
    {
        return Audio550399_PlaylistManager.newLoadIntent(this, filename);
    }

    /**
     * Hands a playlist to the manager through a static setter; savePlaylist and expandPlaylist
     * call it before sending their intent.
     */
    protected void setManagerPlaylist(Playlist p)
    {
        Audio550399_PlaylistManager.setCurrentPlaylist(p);
    }

    /**
     * Read after PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts to pick up the manager's result.
     */
    protected Playlist getManagerPlaylist()
    {
        return Audio550399_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Factories for the listener, callback and refresher that metadata lookups report to;
     * onPrepareDialog creates one per lookup.
     */
    protected AudioItemListener createAudioListener(AudioItem item)
    {
        return new Audio550399AudioListener(this, item);
    }

    protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audio550399TrackInfoCallback(this, item);
    }

    protected Runnable createRefresher(AudioItem item)
    {
        return new Audio550399Refresher(this, item);
    }

    /**
     * Asks the manager to load this screen's playlist file, passing maxAgeMilliseconds as
     * MAX_AGE_MILLISECS: onCreate and onRestart use one day, and onCreate uses 0 when track info
     * was showing or pending. PlaylistManagerReceiver reacts to the resulting LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null,
                this, getManagerClass());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Hand a freshly loaded playlist to the service, keeping the service's current track
    private void loadPlaylistIntoService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetShuffleSeed();
                // When the service's list does not match the screen's current one, it is replaced
                // only if it is the same playlist as the new one; otherwise the service is playing
                // some other list and is left alone.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carries the playing position over: keep the service's index when its item
                    // there is still the service's current item, otherwise search the new list for
                    // that item, first as the same item and then by URL. A service index 3 no
                    // longer holding the playing item, which sits at 5 in the new list, gives
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets saveScrollState record it with the playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 here, but the resume-playback flag is left unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sequential, and any other value but SHUFFLE, shows the shuffle icon dimmed; shuffle
     * recolours the current drawable in full strength without replacing it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the indicator,
     * saves the mode name and toasts toastText when given. The screen's list is reshuffled
     * whenever SHUFFLE is chosen; the service's only when hasSameOrder finds it differs from the
     * screen's list as it stands after that shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist p = playlist;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                p.shuffle();
        }

        AudioService s = audioService;
        p = (s != null) ? s.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                Playlist currentPlaylist = playlist;
                if ((currentPlaylist == null) || !p.hasSameOrder(currentPlaylist))
                    p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save changes
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes before returning, so the next getShuffleMode reads the new value.
                editor.putString(SHUFFLE_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and so change the mode without a toast.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Off uses the plain repeat icon dimmed; one-track switches to the repeat-one icon and
     * all-tracks to the plain icon, both in full strength.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            switch (mode)
            {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the screen's playlist, updates the indicator
     * and saves the mode name; toastText is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        AudioService s = audioService;
        if (s != null)
        {
            s.setRepeatMode(mode);
        }

        Playlist p = playlist;
        if (p != null)
        {
            p.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save changes
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Last text passed to setTrackTitle, kept even when the view is absent; saved across
     * recreation and compared with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: it first hands over a
     * playlist from a builder given only storage path, modes and owner class, then sends the
     * resource ids with SAVE_AFTER_EXPANDING, and shows refresh progress until PLAYLIST_EXPANDED
     * or an expanding error hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null,
                getApplicationContext(), getManagerClass());

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = getPlaylistPath();
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        setManagerPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILES_RES_ID",
                getTrackFilesId());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TITLES_RES_ID",
                getTrackTitlesId());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                getTrackDescriptionsId());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                getTrackTypesId());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * Shows the current playlist: creates the adapter on first use or gives the existing one the
     * new list, restores the saved scroll row, then consumes any auto-play request once a service
     * exists. Auto-play starts only when the service is stopped, or paused on a different
     * playlist; the request is cleared either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));
        }
        else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }

        restoreScrollPosition();

        Playlist p = playlist;
        if (p != null && audioService != null)
        {
            // With autoPlayTrack 2 and the service stopped, track 2 plays; with the service paused
            // on this same playlist nothing plays but the request is still reset.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = p.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingThisPlaylist = p.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No request pending: leave without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * These keys go to getPreferences, the activity's own preferences file, separate from the
     * shuffle and repeat file of getPrefs.
     */
    private static final String SCROLL_POSITION_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";

    /**
     * With preferences present the SEQUENTIAL default makes the result non-null, so
     * getShuffleMode's fallbacks run only when getPrefs returns null; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String stringMode = prefs.getString(SHUFFLE_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringMode);
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same as loadShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String stringMode = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringMode);
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Null or empty text is ignored; the single Toast is created on first use.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the playback controls. A swatch of -1 takes the primary colour of the toolbar theme
     * when one is set, otherwise defaultColor keeps its value; any other swatch becomes
     * defaultColor. tintColor is then a dimmed form of it when a toolbar theme exists, else equal
     * to it. Buttons and texts take defaultColor, the shuffle and repeat indicators tintColor.
     */
    private void applyTheme(int toolbarSwatch)
    {
        // Set color for all the icons
        int toolbarTheme;
        if (toolbarSwatch == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                toolbarSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                defaultColor = toolbarSwatch;
            }
        }
        else
        {
            defaultColor = toolbarSwatch;
        }

        tintColor = defaultColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(defaultColor);

        t = (TextView)findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(defaultColor);

        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        t = (TextView)findViewById(R.id.time_total);
        if (t != null)
            t.setTextColor(defaultColor);
    }

    /**
     * Before Android 6.0 WRITE_SETTINGS is granted at install, so only API 23 and later need the
     * runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            // Always return true on pre-Marshmallow
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without that service
     * the device counts as a phone.
     */
    private boolean isPhoneAvailable()
    {
        boolean isAvailable = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * Third step of setting a sound: checks external storage, the playlist, the index and the
     * item, refuses live streams and refuses ringtones on devices without telephony, each with a
     * toast, then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, and the callers pass only those three constants.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Storage must be mounted read-write (MEDIA_MOUNTED); read-only media fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title resource chosen by getTitleId, so a screen built on this one reports its own
        // title.
        return getString(getTitleId());
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setSettingsPermissionThenSet. If the
     * permission is now granted and a request is pending, it moves on to the storage-permission
     * step; if not, the pending request is dropped. Every code still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service this playlist and starts its current index
     * (0 without a playlist); pause and stop send the matching service action. Prev and next go to
     * the service only when it is playing this playlist; otherwise they just move the selection in
     * the screen's list and redraw. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            // Unlike playTrack, this path neither binds nor resets the resume flag; without a
            // connected service the tap does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingThisPlaylist returning true implies audioService is not null.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                Playlist audioList = playlist;

                if (audioList != null)
                {
                    audioList.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                Playlist audioList = playlist;

                if (audioList != null)
                {
                    audioList.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();

            // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
            switch (mode)
            {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Sets up the screen: toolbar title, the controls inflated from their ViewStub, click
     * listeners, the list, saved track-info and menu state, and the playlist. An expandable
     * playlist is loaded through the manager unless the manager is already loading or expanding;
     * otherwise it is built here from the resource arrays and shown at once. It ends with volume
     * stream, ad, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set first because onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getTitleId());

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // The controls layout is chosen at run time and swapped into the stub's place.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the inflated layout keeps the id of its own root view.
            controlsStub.setInflatedId(ViewStub.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Cached for updatePlayPauseButtons; this screen is the click listener for all six
        // controls.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AdTypeResolver.resolve(this);
        }

        // True when track info is being shown or fetched after a restart
        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // A restored dialog, or a restored pending lookup item, marks track info as pending,
            // which later picks a zero max age for the playlist load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title back before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is a playlist index; -1 means none was requested. A screen made anew
            // from its saved state has already acted on it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding no new request is started; its broadcast
        // delivers the playlist.
        if (!EnumSet.of(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING).contains(getManagerStatus()))
        {
            // Check to see if the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this,
                    getTrackTypesId(), getTrackFilesId());

            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAgeMilliseconds;

                // One day normally; 0 when track info is showing or pending.
                if (!showingTrackInfo && !trackInfoPending)
                {
                    // Refresh the expanded playlist if it is more than a day old
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                else
                {
                    maxAgeMilliseconds = 0L;
                }

                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Otherwise, build the playlist here

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = getPlaylistPath();
                builder = builder.fromResources(this,
                        getTrackFilesId(),
                        getTrackTitlesId(),
                        getTrackDescriptionsId(),
                        getTrackTypesId());
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so the list can be shown now; the service hand-over waits
                // for onServiceConnected.
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is still computed; a
            // recreated screen keeps its restored values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        getTrackTypesId(), getTrackFilesId());

                needRefresh = playlistExpandable;
            }

            // Shows progress for an expansion already under way.
            if (getManagerStatus() == PlaylistStatus.EXPANDING)
            {
                showRefresh();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads on content section
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates infoView, kept so onPrepareDialog
     * and onSaveInstanceState can reach its views; its OK and cancel both clear showingTrackInfo.
     * The progress dialog is indeterminate, and cancelling it cancels the lookup and removes the
     * dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while no lookup is running leaves the fields as they are.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu: share is pinned to the action bar or removed, and refresh is kept
     * only for playlists that need it, replaying progress asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Three-argument overload provided by MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Let Content Ad load a bit later on
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.load(this, layout);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding and unregistering
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. doDefault stays true for the shuffle items and for repeat items
     * without a playlist, so the base class also sees those; share, refresh, stop, go-to-current
     * and repeat with a playlist are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean doDefault = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Go-to-current is answered with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                doDefault = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doDefault = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doDefault = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doDefault = false;
                }
                break;

            case R.id.share:
                String title = "";

                // With a service track, the share text is the now-playing text (skipped when it is
                // the no_track placeholder) followed by the URL of a remote current item; without
                // one, the playlist's current item is formatted by buildListeningText.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }

                        title += currentItem.url;
                    }
                }
                else
                {
                    Playlist audioList = playlist;
                    if (audioList != null &&
                            audioList.getCurrentIndex() != -1)
                    {
                        title = buildListeningText(audioList.getCurrent());
                    }
                }

                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AdTypeResolver.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                doDefault = false;
                break;

            case R.id.refresh:
                // The scroll row is saved first so refreshList can restore it when the expanded
                // playlist arrives.
                saveScrollState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                doDefault = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                doDefault = false;
                break;
        }

        if (!doDefault || super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Saves scroll row, player state and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Pushes the track-info fields to the dialog's views, once the dialog has been created.
     */
    static void updateTrackFields(Audio550399 owner)
    {
        if (owner.infoView != null)
            owner.fillTrackInfoViews();
    }

    /**
     * Pushes the info fields into the dialog. Artist, album, year, stream and description each
     * have a heading, a divider and a text view that are shown together when the field is
     * non-empty and hidden together otherwise; the title is always shown, falling back to
     * track_has_no_title.
     */
    private void fillTrackInfoViews()
    {
        TextView textView = (TextView)infoView.findViewById(R.id.title_text);
        if (textView != null)
        {
            String title = (infoTitle != null && infoTitle.length() > 0)
                    ? infoTitle
                    : getString(R.string.track_has_no_title);
            textView.setText(title);
        }

        View heading = infoView.findViewById(R.id.artist_heading);
        View line = infoView.findViewById(R.id.artist_line);
        textView = (TextView)infoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(infoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        heading = infoView.findViewById(R.id.album_heading);
        line = infoView.findViewById(R.id.album_line);
        textView = (TextView)infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(infoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        heading = infoView.findViewById(R.id.year_heading);
        line = infoView.findViewById(R.id.year_line);
        textView = (TextView)infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(infoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        heading = infoView.findViewById(R.id.shoutcast_heading);
        line = infoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(infoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        heading = infoView.findViewById(R.id.description_heading);
        line = infoView.findViewById(R.id.description_line);
        textView = (TextView)infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(infoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore the saved scroll position
                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // Posted so the scroll runs after the new text is laid out; before layout the
                    // content is not yet tall enough to reach infoScrollY.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the views only while showingTrackInfo
     * is set. For the progress dialog it starts the lookup for pendingItem: live streams use
     * ShoutcastInfoTask unless their URL is lastBadUrl, assets use AssetMetadataTask on a file
     * descriptor, and other items use StreamMetadataTask on the URL. Without a pending item the
     * progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || infoView == null)
                {
                    return;
                }

                updateTrackFields(this);
                break;

            case DIALOG_METADATA:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream())
                    {
                        // A URL equal to lastBadUrl skips the network and shows empty stream info
                        // straight away.
                        if (isNewUrl(item.url))
                        {
                            this.pendingItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(createAudioListener(item));
                            currentTask = task;
                            task.execute(new String[] { item.url });
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = item;
                        TrackInfoCallback callback = createTrackInfoCallback(item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;

                            try
                            {
                                String assetPath = item.url;

                                // Assets sit under the playlist's folder; folder "f" and URL
                                // "a.mp3" open "f/a.mp3", while an empty or null folder uses the
                                // URL as is.
                                String folder = Playlist.folderOf(getPlaylistPath());
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                currentTask = null;
                                this.pendingItem = null;
                                // On failure the progress dialog gives way to the item's title and
                                // description, through the handler, after this preparation returns.
                                if (handler != null)
                                {
                                    handler.post(createRefresher(item));
                                }
                                return;
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                }
                else
                {
                    // The removal is posted because this runs while the dialog is being prepared
                    // for showing.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_METADATA);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = subMenu.findItem(modeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int modeId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(modeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the GROUP_ ids passed in setAsSoundWithPermission; a grant runs setAsSound
     * for pendingTrackIndex with the matching type. The pending request is cleared after every
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists on return to the screen: an EXPANDED manager status triggers a
     * fresh expansion, and a SAVED one a load that refreshes the file when it is over a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBanner.reset();

            PlaylistStatus status = getManagerStatus();

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Reload if the saved playlist is more than a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and menu state; the info scroll position is read from the live view only
     * while the dialog is showing, otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null)
        {
            // Get the current scroll position before it is cleaned up
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless bound or a bind is pending, registers the three receivers, and
     * redraws the controls with whatever audioService holds; onServiceConnected redraws again once
     * the bind completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev455392.app990339.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Service broadcasts handled by AudioServiceReceiver; delivered through
            // LocalBroadcastManager, so only senders in this process reach it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app990339.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache reconciliation, unbinds, unregisters the receivers, forgets cached
     * views and hides refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!EnumSet.of(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING).contains(getManagerStatus()))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset only together with the unbind, which a pending bind needs too.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after a restart; a null titleView also makes refreshPlaybackUi
        // rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Paints the controls bar with the toolbar swatch when one is given, then recolours the
     * controls from textColor, where -1 again means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor)
    {
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Hook the base class calls to set this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the controls in line with the service. When the service is not playing this playlist,
     * the bar is disabled and zeroed, the title shows no_track, blinking stops and the list
     * redraws. Otherwise the bar is enabled and scaled to the track duration, the position, times
     * and when needed the title are refreshed, polling starts while playing, and a seek listener
     * is attached.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Progress and max share one unit, the service's position and duration values,
                    // so a drag maps directly to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when the view was forgotten, nothing was shown yet,
                    // or the placeholder is showing; otherwise a status such as an error message
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();

                    String currentTimeString;
                    // -1 from the service means no position and shows 0:00.
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        currentTimeString = TimeFormatter.format(currentPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTime(currentTimeString);

                    int maxPos = audioService.getDuration();
                    String totalTimeString;
                    if (maxPos != -1)
                    {
                        totalTimeString = TimeFormatter.format(maxPos);
                    }
                    else
                    {
                        totalTimeString = "0:00";
                    }

                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying())
                    {
                        // Keep updating seekbar as long as we are playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replaced on every call; user drags seek only while this playlist is still the
                // service's, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Stops the blink and makes the time visible again, so a stop during an invisible phase does
     * not leave it hidden; it acts only once the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves, in the activity's own preferences, the first fully visible row (0 when none is)
     * together with the playlist's player state name and current index.
     */
    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                // No items completely visible
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save scroll position
                    editor.putInt(SCROLL_POSITION_PREFERENCE, listIndex);

                    // Save playlist state
                    Playlist p = playlist;
                    if (p != null)
                    {
                        editor.putString(PLAYER_STATE_PREFERENCE, p.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, p.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(SCROLL_POSITION_PREFERENCE, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isSamePlaylist = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isSamePlaylist;
    }

    /**
     * Hands the playlist to the manager and asks it to write this screen's playlist file; the
     * hand-over comes before the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null,
                this, getManagerClass());
        intent.putExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void showRefresh()
    {
        boolean needReady = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            needReady = false;
        }

        progressWhenReady = needReady;
    }

    /**
     * Collapses the progress view and drops any recorded request.
     */
    private void hideRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Background pass that reconciles cache records with the playlist and returns whether any
     * changed; onPostExecute then redraws the list. isCancelled is checked before each track, so
     * the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services the task reads; both task methods dereference it,
         * so it has to be set before execute.
         */
        Audio550399 activity;

        @Override
        protected final Object doInBackground(Object[] p)
        {
            boolean tracksModified = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, besides the pinned-flag pass, stale playing states are reset and
                // the current track's status is set from the service.
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Pinned entries lose the flag when caching is off or the file is
                            // gone; downloaded unpinned entries become pinned when the file
                            // exists, else fall back to NONE. A DOWNLOADED entry whose file was
                            // deleted thus becomes NONE.
                            if (cacheItem.pinned)
                            {
                                // Clear the flag if the cached file is no longer usable
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    tracksModified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                tracksModified = true;
                            }

                            // Queued entries are downloaded when auto-download is on and the item
                            // can be downloaded; PLAYING or STREAMING marks on a track that is not
                            // the service's current one become STOPPED.
                            CacheItem.Status status = cacheItem.status;
                            if (downloadEnabled && status == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isSamePlaylist || !isCurrent))
                            {
                                // Stale playing state for a track that is no longer current
                                activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                tracksModified = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; when stopped the loop moves on without
                        // touching it.
                        if (isSamePlaylist && isCurrent)
                        {
                            CacheItem.Status newStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newStatus = CacheItem.Status.STREAMING;
                                else
                                    newStatus = CacheItem.Status.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                newStatus = CacheItem.Status.PAUSED;
                            }

                            activity.cacheService.setItemStatus(url, newStatus);
                            tracksModified = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the pinned-flag reconciliation runs.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String url = item.url;

                        if (activity.cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }

                            tracksModified = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(tracksModified);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // A cancelled task or an unchanged cache skips the redraw.
            Boolean tracksModified = (Boolean)obj;
            if (!isCancelled())
            {
                if (tracksModified && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is playing this
     * playlist; every other broadcast is dropped at the top.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev455392.app990339.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app990339.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry an AudioService.State name; valueOf throws on null or
                // unknown names.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows pause and zero progress, with the service's now-playing text
                    // as the title.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // Stopped zeroes the bar and shows play; a real title is cleared to blank,
                    // while the no_track placeholder is left.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar, which also restarts the progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Each STATE_CHANGED broadcast ends by redrawing the rows so they can reflect the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev455392.app990339.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are applied only while the seek bar is known; onStop clears it and
                // refreshPlaybackUi finds it again.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev455392.app990339.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev455392.app990339.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track; non-empty text while the service is stopped and a
                // real title is shown becomes blank instead, so "Song" arriving after a stop
                // blanks the title rather than showing "Song".
                String title = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.NOW_PLAYING_TEXT");

                if (title != null && title.length() != 0)
                {
                    // Clear the title when the service has stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev455392.app990339.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev455392.app990339.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; without one the title stays.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app990339.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev455392.app990339.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the screen's playlist
     * with the manager's, keep the current modes, pass it to the service and redraw; LOADED also
     * saves it and refreshes the playback controls, EXPANDED hides refresh progress. NOT_LOADED
     * starts an expansion, and an expanding error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // list; a service with no playlist counts as the same.
                boolean sameAsService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Before the new playlist is loaded, copy the current shuffle and repeat modes
                Playlist.RepeatMode lastRepeatMode = Audio550399.this.getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio550399.this.getShuffleMode();

                Playlist p = getManagerPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    // loadPlaylistIntoService keeps the service's current track where it can; for
                    // a service judged the same list above, the playlist is set once more below.
                    loadPlaylistIntoService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Written back through the manager right after loading.
                    savePlaylist();

                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        // If paused, start blinking out the time
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                boolean sameAsService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Before the new playlist is loaded, copy the current shuffle and repeat modes
                Playlist.RepeatMode lastRepeatMode = Audio550399.this.getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio550399.this.getShuffleMode();

                Playlist p = getManagerPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    loadPlaylistIntoService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefresh();
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
                // Nothing to do
            }
            else if ((getManagerPrefix() + "broadcast.ERROR").equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app990339.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything here, by hiding refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
