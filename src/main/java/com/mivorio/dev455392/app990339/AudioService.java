/*
 * Screens drive playback by starting this service with ACTION_* intents. They also bind it through
 * ServiceBinder for its getters and setters, and they hear back through local broadcasts. play
 * builds a new MediaPlayer for each track and prepares it asynchronously; onPrepared starts it,
 * and onCompletion asks the Playlist to advance and either plays the new index or stops. A play
 * request for a playlist other than the one held fires the request's PendingIntent and remembers
 * the id and index; the manager's later onPlaylistLoaded call finds the running service through
 * the static instance and carries the request out. The state field is assigned only in setState,
 * which also mirrors it into the playlist, broadcasts it and starts or stops the foreground
 * notification.
 */
package com.mivorio.dev455392.app990339;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind it (ServiceBinder) to read its state and
 * hand it their playlist, and start it with the play, pause, stop, previous and next actions; it
 * tells them of each change by local broadcast. While a track plays or is paused it runs in the
 * foreground, with a notification that opens the playing list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Broadcast by name in STATE_CHANGED. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this package prefix; screens must use the
     * same strings.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app990339.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process hear them.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id on every startForeground call replaces the notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static notices. */
    private static volatile AudioService instance;

    /** Where (ms) the next track that is prepared starts; reset once used. */
    public int startIndex;
    /**
     * Set true by pause and false by previous and next, so play resumes the paused player only
     * when no skip came in between.
     */
    private boolean resumePlayback;
    /**
     * Null until a screen calls setPlaylist or an awaited load arrives; play, previous, next and
     * the repeat accessors all check for it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null whenever released; play creates a new one for each track.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcastManager;
    /** A play request for a playlist the service does not hold waits for its manager's load. */
    private String awaitedPlaylistId;
    /**
     * Meaningful only while awaitedPlaylistId is non-null.
     */
    private int awaitedIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so that the static onPlaylistLoaded can reach the running service.
        instance = this;
        // Notification channels exist only from Android O (API 26) on; older versions build the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before release, so a load posted later finds no service and does nothing.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent; a null or unknown action falls through every branch to
        // START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Deferred only when both extras are present and the held playlist is missing or has
            // another id. For example, holding "a" and asked for "b" with a load intent, it waits;
            // without a load intent it plays the index on "a".
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                try {
                    // The manager's load should end in onPlaylistLoaded. A cancelled intent clears
                    // the wait, so a later load of that id starts nothing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                }
            } else {
                // Does nothing if no playlist is held or the index is out of range.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            // Forces a restart even when the new index names the paused track, for example in a
            // one-track playlist.
            resumePlayback = false;
            play(playlist.getCurrentIndex());
        } else if (playlist != null && ACTION_NEXT.equals(action)) {
            // The return value is ignored here, unlike in onCompletion; play is called with
            // whatever index the playlist now holds.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            resumePlayback = false;
            play(playlist.getCurrentIndex());
        }
        // Once the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /** A playlist manager expanded a playlist; a play request waiting for it goes ahead on the expanded one. */
    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is handled exactly like a freshly loaded one.
        onPlaylistLoaded(expanded);
    }

    /** A playlist manager loaded a playlist; a play request waiting for it goes ahead. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper so that the service's fields are only touched on the main
        // thread, whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the awaited id counts. A load of another playlist, or one arriving when
                // nothing waits, leaves the service unchanged.
                if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.awaitedIndex);
                }
            }
        });
    }

    /** Plays the track at the position; the paused current track resumes if resumePlayback allows. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The playlist's cursor moves even when the paused track merely resumes.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resumes only if all three conditions hold. For example, paused on track 2 and asked for
        // index 2 after a pause, it restarts the same player; after a NEXT, resumePlayback is
        // false and the track is prepared afresh.
        if (state == State.Paused && resumePlayback && item.isSameAs(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before the new one is made, so at most one exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // An asset lives at the playlist's folder plus "/" plus the item's url. The
                // descriptor is closed once setDataSource returns, which MediaPlayer allows.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Until onPrepared, state is Preparing, so hasTrack is false: seekTo is ignored and
            // the position getters return -1.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            // The outcome arrives later, in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // Only an IOException from openFd or setDataSource is handled here; it stops playback
            // and reports the track.
            fail();
        }
    }

    private void pause() {
        // Ignored while Preparing, Paused or Stopped.
        if (state == State.Playing) {
            player.pause();
            resumePlayback = true;
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // Ends the service itself; a new start intent recreates it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, then tells the screens which track could not be played. */
    private void fail() {
        // Read before stop clears currentItem; otherwise the message would carry an empty title.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title)));
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The player type extra is always 0 here.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        // Playing and Paused keep the foreground notification current, and Stopped removes it.
        // Preparing does neither, so the previous notification stays up while the next track
        // prepares.
        if (hasTrack()) {
            // The notification reopens the screen class the playlist names, with fromNotification
            // set to true.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        } else if (state == State.Stopped) {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is a position in ms, applied to one prepared track and then reset, so later
        // tracks start at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        // Starts at once without waiting for onSeekComplete.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false (no next track), playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position the player actually reached, which can differ from the one
        // requested.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    public void seekTo(int position) {
        // Ignored unless a track is playing or paused.
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public void setPlaylist(Playlist playlist) {
        // Does not stop or restart the current track; the new playlist's playerState is set only
        // at the next setState.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, these report sequential order and repeat off, and setRepeatMode
        // does nothing.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /** The current track comes over the network rather than from the app. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its address when it has none); empty when nothing plays. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    }

    /** In ms; -1 while no track is prepared. */
    public int getCurrentPosition() {
        // Both position and duration return -1 while Preparing or Stopped, because no player is
        // ready to ask.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
