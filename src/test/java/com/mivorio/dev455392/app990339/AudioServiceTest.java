/*
 * Drives AudioService under Robolectric's shadow media player and paused main looper, checking its
 * broadcasts and playback queries. Setup registers a 1000 ms clip for each Audio550405 track,
 * records every state, title, position and error broadcast into heard, binds the service and hands
 * it the playlist. Each test sends start commands through send, then moves the looper clock with
 * idle so that preparation, completion and scheduled errors fire at the matching playback times.
 * The last two tests remove the playlist, so the service must get it from the Audio550405 playlist
 * manager before it plays.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length in milliseconds given to every registered clip; idling this long plays a track to its
     * end.
     */
    static final int DURATION = 1000;

    /**
     * Each broadcast becomes one string, ACTION:VALUE, such as "STATE_CHANGED:Playing", in the
     * order the looper delivered them.
     */
    private final List<String> heard = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    /** Binds and hands over Audio550405's playlist (no feed: asset, asset, remote, live) as the screens do. */
    @Before
    public void bindAsTheScreensDo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // an asset is played from the app's package file: told apart by where it starts in it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers a clip for every track file so the shadow player can prepare each one: a
        // remote file is keyed by its URL, and an asset by the "asset@offset" string the transform
        // builds.
        String[] files = context.getResources().getStringArray(R.array.Audio550405_track_files);
        for (String file : files) {
            if (file.startsWith("http")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            } else {
                // Opening the asset the same way the service does gives the same start offset, so
                // the key made here matches the one made when the service sets its data source.
                AssetFileDescriptor fd = context.getAssets().openFd("Audio550405/" + file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                // The key is already a string built from the offset, so closing the descriptor
                // does not affect the lookup.
                fd.close();
            }
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so a full action name
                // ending in ".STATE_CHANGED" becomes "STATE_CHANGED".
                String action = intent.getAction().replaceAll(".*\\.", "");
                // Takes the first extra that is present, in the order state, now-playing text,
                // seek position; otherwise it takes the error message, which is null when that
                // extra is also absent.
                heard.add(action + ":" + (intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT) ? intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
                        : intent.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                        : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)));
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Intent bind = new Intent("com.mivorio.dev455392.app990339.audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's reference has to resolve to the same instance Robolectric created, or the
        // commands sent below would reach a different service.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        assertSame(created, service);

        Playlist.Builder builder = new Playlist.Builder(context);
        builder.storagePath = "Audio550405/playlist_0";
        builder.ownerClassName = Audio550405.class.getName();
        playlist = builder.fromResources(context, R.array.Audio550405_track_files, R.array.Audio550405_track_titles,
                R.array.Audio550405_track_descriptions, R.array.Audio550405_track_types).build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setResumePlayback(false);
    }

    /**
     * A negative trackIndex leaves out the track extra, as pause, stop, next and previous do.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Calls onStartCommand directly with start id 1 instead of going through the context, so
        // the command runs at once on the test thread.
        service.onStartCommand(intent, 0, 1);
        // Runs the looper tasks that are due now, so the local broadcasts posted by the command
        // are in heard before the test checks them.
        idle(0);
    }

    /**
     * Advancing the paused main looper's clock also advances the shadow player's position and
     * fires its scheduled events, such as completion after DURATION.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Tone Two, STATE_CHANGED:Playing]", heard.toString());
        assertEquals("Tone Two", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());

        // After 400 ms of playback the pause has to report a position of at least 400.
        idle(400);
        send(service.getPauseAction(), -1);
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 400);
        // Playing the same track again must resume at the paused position instead of restarting
        // from zero.
        send(service.getPlayAction(), 1);
        assertEquals(pausedAt, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        // Pause and resume each add exactly one state broadcast, with no new Preparing or title
        // broadcast.
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Tone Two, STATE_CHANGED:Playing, "
                + "STATE_CHANGED:Paused, STATE_CHANGED:Playing, STATE_CHANGED:Stopped]", heard.toString());
        assertFalse(service.hasTrack());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousFollowTheListOrder() {
        // Starting from track 0, next gives 1; previous gives 0, and previous again wraps to 3,
        // the live stream.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Tone Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("from the first back to the last", "Live Stream", service.getNowPlayingText());
        assertTrue(service.isStreaming() && service.isPlaying());
    }

    @Test
    public void aTracksEndAdvancesAsTheRepeatModeSays() {
        // Track 2 ends after DURATION; with repeat off the service moves on to track 3, and when
        // that one ends there is no next track, so it stops.
        send(service.getPlayAction(), 2);
        idle(DURATION);
        assertEquals("OFF: on to the next track", "Live Stream", service.getNowPlayingText());
        idle(DURATION);
        assertTrue("OFF: the list's end stops", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle(DURATION);
        assertEquals("Tone Two", service.getNowPlayingText());
        // With ONE_TRACK the ended track starts again, so the position is back under half the
        // clip.
        assertTrue(service.isPlaying() && service.getCurrentPosition() < DURATION / 2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track, index 3, wraps to index 0, "Tone One".
        send(service.getPlayAction(), 3);
        idle(DURATION);
        assertEquals("Tone One", service.getNowPlayingText());
    }

    @Test
    public void seekMovesThePlayerAndBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        // 600 lies inside the 1000 ms clip; idle(0) delivers the position broadcast before the
        // check.
        service.seekTo(600);
        idle(0);
        assertEquals("POSITION_CHANGED:600", heard.get(heard.size() - 1));
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void aPlayerErrorStopsAndBroadcastsWhatFailed() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // Registering again for track 2's URL replaces the plain clip from setup with one that
        // reports an error 300 ms in.
        failing.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUrl(2)), failing);
        send(service.getPlayAction(), 2);
        // Drops the start broadcasts, so only what follows the error is compared.
        heard.clear();
        // 400 ms passes the 300 ms error offset.
        idle(400);
        assertEquals("[STATE_CHANGED:Stopped, ERROR:Unable to play Remote Tone]", heard.toString());
    }

    /** Asks for track 1 of a playlist the service lacks; the service hands the request to Audio550405's manager. */
    private void playWhenTheManagerAnswers(Intent request) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without a playlist the service cannot play track 1 itself and must send the pending
        // request to the manager.
        service.setPlaylist(null);
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, request, 0)), 0, 1);

        // The intent the service started through the pending intent, which is the request built by
        // the caller.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The manager is started by hand, since Robolectric only records started services; it
        // answers through local broadcasts delivered on the main looper.
        Robolectric.buildService(Audio550405_PlaylistManager.class, sent).create().startCommand(0, 1);
        // Polls for up to 500 rounds of 10 ms, idling the looper each time so the manager's
        // broadcast reaches the service; the loop ends early once playback starts.
        for (int i = 0; i < 500 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsManagersLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saves the current playlist so the manager's load has a file to read.
        new Playlist.Loader(playlist).save(context, "Audio550405_playlist.json");
        playWhenTheManagerAnswers(Audio550405_PlaylistManager.createLoadIntent(context, "Audio550405_playlist.json"));
        assertEquals("Tone Two", service.getNowPlayingText());
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
    }

    @Test
    public void aPlayRequestWaitingForAPlaylistGoesAheadOnItsExpansion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder source = new Playlist.Builder(playlist.id, playlist.title);
        source.ownerClassName = playlist.ownerClassName;
        // The manager starts with a playlist that has the same id, title and owner but no tracks,
        // so only the expansion can supply track 1.
        Audio550405_PlaylistManager.setCurrentPlaylist(source.build());
        String extra = PlaylistManagerTest.EXTRA;
        // The EXPAND request carries the Audio550405 resource arrays, so the expanded list matches
        // the playlist from setup in size and order.
        playWhenTheManagerAnswers(new Intent(Audio550405_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                context, Audio550405_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Audio550405_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio550405_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio550405_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio550405_track_types));
        assertEquals("Tone Two", service.getNowPlayingText());
        assertEquals(playlist.size(), service.getPlaylist().size());
    }
}
