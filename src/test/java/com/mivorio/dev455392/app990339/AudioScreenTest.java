/*
 * Holds the jobs every audio screen shares, for a subclass to run against its own screen. Before
 * each test a real AudioService is created and handed out as the binder for its component, and the
 * lookup and media shadows are set up. open goes through the launcher to reach the screen. From
 * there deliver forwards each service start the screen makes: starts for AudioService go to that
 * one player, and every other start runs its IntentService work on the spot. The helpers below
 * deliver after each action, so asserts see the player's and the manager's replies. Each subclass
 * supplies the screen, its launcher title, its manager prefix and its resource arrays.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs every audio screen shares, each driven as a user does it: from the launcher,
 * through the screen's views and menus, with the player (a real AudioService, bound) and the
 * playlist manager answering what the screen starts. A screen's test extends this and names its
 * screen through the hooks; what only that screen does is tested there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {

    /**
     * Robolectric's ShadowActivity keeps the dialogs a screen shows by id in a map of its own:
     * removeDialog leaves the dialog on screen, a dialog shown again is not prepared again and none
     * is kept across a restart. This lets Activity manage them as Android does (named in
     * robolectric.properties, so that every test runs with it).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * direct = true makes the reflector call Activity's own showDialog and removeDialog, not
         * the shadow's overrides.
         */
        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Passes the call on to the real Activity, so dialogs shown by id go through
            // Activity's own handling.
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }
    }

    /** Every track the player opens lasts 1:30. */
    static final int DURATION = 90000;
    /**
     * The prefix of SetRingtoneService's extra names; the ringtone job reads its AUDIO_ITEM,
     * AUDIO_FOLDER and RINGTONE_TYPE extras with it.
     */
    static final String RINGTONE = "com.mivorio.dev455392.app990339.SetRingtoneService.";

    /** The screen under test. */
    abstract Class<? extends MivorioActivity> screen();

    /** Its entry in the launcher's list. */
    abstract int launcherTitle();

    /** Whether its playlist holds a feed, so that its playlist manager loads and expands it. */
    abstract boolean expandsThroughManager();

    /** Its playlist manager's action prefix ("...AudioNNNNNN.PlaylistManager."). */
    abstract String managerPrefix();

    /** Its track arrays: files, titles, descriptions, types. */
    abstract int[] trackArrays();

    Application app;
    /**
     * The one player every screen binds to; deliver also passes it each start made for
     * AudioService.
     */
    AudioService player;
    /**
     * Null until a screen is opened; close checks this, so a test that opened nothing leaves
     * nothing to tear down.
     */
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;
    /** Each service start the screen made, in order, as delivered. */
    final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void startTheMediaHostAndThePlayer() throws Exception {
        // The stream and remote tracks are served by this media host, so it has to be up before
        // any screen opens.
        TestMediaHost.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // an asset is played from the app's package file: told apart by where it starts in it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports 90000 ms and a 0 preparation delay, so 1:30 shows as each
        // track's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // a lookup's work runs when it starts, its result comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage is reported as mounted for the ringtone and cache paths; one test
        // changes this later to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A real AudioService built by Robolectric, so play, pause and seek run its own code.
        player = Robolectric.buildService(AudioService.class).create().get();
        // A bindService for AudioService's component gets the player's binder, so every screen
        // binds to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    }

    // ---- the harness ----

    /**
     * For a screen whose playlist comes through its manager: makes every lookup fail (the saved
     * playlist's stream on a server with no status page, an asset no longer shipped, a remote file
     * the retriever cannot read) and checks each track-info dialog shows the track's own title and
     * description, and that the stream is asked only once.
     */
    void failedLookupsShowTheTracksOwnInfo() throws Exception {
        open();
        // Closing saves the expanded playlist to "<Screen>_playlist.json", which is edited below.
        close();
        Path saved = app.getFileStreamPath(screen().getSimpleName() + "_playlist.json").toPath();
        String playlist = new String(Files.readAllBytes(saved), "UTF-8");
        Files.write(saved, playlist.replaceAll("http:[^\"]*live\"", "ftp:live\"").replace("tone_1.wav", "missing.wav").getBytes("UTF-8"));
        // Opening again loads the edited file, so the rows carry the broken stream and asset.
        open();
        AudioItem remote = adapter().getItem(rowOf(AudioItem.Type.REMOTE));
        // Makes the retriever throw for the remote row's URL, so its lookup fails too.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.url), new IllegalArgumentException());
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Each lookup is recorded and then run at once, so the calls can be counted without
        // changing their timing.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> {
            lookups.add(lookup);
            lookup.run();
        });
        int live = rowOf(AudioItem.Type.LIVE_STREAM);
        // The stream comes first and again last, so a second lookup of it would show up in the
        // count.
        for (int position : new int[] {live, rowOf(AudioItem.Type.ASSET), rowOf(AudioItem.Type.REMOTE), live}) {
            AudioItem item = adapter().getItem(position);
            Dialog info = trackInfo(position);
            assertEquals(item.title, section(info, R.id.title_text));
            assertNull(section(info, R.id.artist_text));
            assertNull(section(info, R.id.shoutcast_text));
            assertEquals(item.description, section(info, R.id.description_text));
            ok(info);
        }
        // The asset is not looked up and the stream counts once, so the two recorded lookups are
        // the stream's first one and the remote file's.
        assertEquals("the asset is not looked up, the stream once", 2, lookups.size());
    }


    /** Starts the launcher, taps this screen's entry and opens what it starts. */
    MivorioActivity open() throws Exception {
        MivorioActivity launcher = LauncherTest.startFromLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int entry = 0;
        // Walks the launcher's list until an entry's text equals this screen's title string.
        while (!launcher.getString(launcherTitle()).equals(list.getItemAtPosition(entry))) {
            entry++;
        }
        shadowOf(list).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The click recorded the same start in the for-result queue as well; taking it here keeps
        // it from showing up in later checks of started activities.
        shadowOf(launcher).getNextStartedActivityForResult(); // the same start, in the other record
        assertEquals(screen().getName(), intent.getComponent().getClassName());
        // Builds the screen from the launcher's own intent and runs it through setup, from
        // creation to resumed.
        controller = Robolectric.buildActivity(screen(), intent).setup();
        screen = controller.get();
        // Hands on the starts the screen made while it was set up, such as the manager's LOAD and
        // EXPAND.
        deliver();
        return screen;
    }

    /** Leaves the screen (Back) and opens it anew from the launcher. */
    void reopen() throws Exception {
        close();
        open();
    }

    /** Leaves the screen, which lets go of the player and of its broadcasts. */
    @After
    public void close() throws Exception {
        if (controller != null) {
            // Runs the screen down to destroyed; the deliver after it handles what it starts on
            // leaving, such as the manager's SAVE.
            controller.pause().stop().destroy();
            deliver();
        }
    }

    /** Turns the device: the screen is made anew from its saved state. */
    void rotate() throws Exception {
        // Switches to the opposite orientation: "port" when the screen is now landscape, "land"
        // otherwise.
        RuntimeEnvironment.setQualifiers(screen.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "port" : "land");
        controller.recreate();
        // recreate makes a new activity instance, so the field has to be read again.
        screen = controller.get();
        deliver();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each service start of the screen to its service (the player, or an IntentService's work), until none is left. */
    void deliver() throws Exception {
        idle();
        // Takes one recorded start at a time and idles after each, because a reply may start
        // further services; the loop ends when no start is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            started.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Starts for the player go to the one bound instance, each with its own number
                // (the count of starts so far) as start id.
                player.onStartCommand(intent, 0, started.size());
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // Any other service is built fresh and its IntentService work is invoked by
                // reflection, so every such service has to be an IntentService.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            }
        }
    }

    /** The actions started at the playlist manager, without its prefix. */
    List<String> managerActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : started) {
            // Starts without an action are skipped; for the others the prefix is cut off, so
            // managerPrefix() + "action.LOAD" becomes "action.LOAD".
            if (intent.getAction() != null && intent.getAction().startsWith(managerPrefix())) {
                actions.add(intent.getAction().substring(managerPrefix().length()));
            }
        }
        return actions;
    }

    Intent lastStarted(Class<?> type) {
        // Searches from the newest start backwards and gives null when that service was never
        // started.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(type.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /** The titles the rows show. */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Reads each row through row(), which scrolls to it first, so rows off screen are read
            // as well.
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The first row of that type. */
    int rowOf(AudioItem.Type type) {
        int position = 0;
        // Returns the first match; the loop relies on the adapter holding a row of that type.
        while (adapter().getItem(position).type != type) {
            position++;
        }
        return position;
    }

    View row(int position) {
        // Scrolls to the row and idles so its view holder is laid out;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out.
        list().scrollToPosition(position);
        idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** A view of the music controls (whose ids the rows may share). */
    <T extends View> T view(int id) {
        // Searches only inside the music controls, so a row view using the same id is not found
        // instead.
        return (T) screen.findViewById(R.id.music_controls).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) throws Exception {
        // Unlike view(), this looks up the id in the whole screen, then delivers the starts the
        // click made.
        screen.findViewById(id).performClick();
        deliver();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /** Whether the options menu, opened now, ticks that entry. */
    boolean ticked(int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Runs the screen's menu preparation first, so the ticks show the player's current modes.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    /** Long-presses the row and chooses that entry of its context menu. */
    void choose(int position, int entry) throws Exception {
        // The long press must be handled. The context menu it opens is then the latest dialog, and
        // the entry is found by its text.
        assertTrue(row(position).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int index = 0;
        while (!screen.getString(entry).equals(items.getItem(index).toString())) {
            index++;
        }
        // The chosen entry's starts are left pending; the caller delivers them when it needs them.
        shadowOf(menu.getListView()).performItemClick(index);
    }

    /** The context menu's entries for the row. */
    List<String> contextMenu(int position) {
        // Dismisses the menu after reading it, so no dialog is left open for the next step.
        row(position).performLongClick();
        idle();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItem(i).toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    /** Answers the latest dialog (a confirmation) with its positive button; answers its message. */
    static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the platform message view of the dialog, which is only there for a dialog built
        // with a message.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ok(dialog);
        return message;
    }

    static void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** The system's answer to the screen's permission request: granted. */
    void grant(ShadowActivity.PermissionsRequest request) {
        // Grants the permissions first, then returns the system's permission result to the screen
        // under the request's code, as a grant.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Intent shared() {
        // Takes the next activity the screen started and requires it to be a plain-text
        // ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    /** The folder of the screen's asset tracks. */
    String assetFolder() {
        return screen().getSimpleName();
    }

    /** The title the info dialog shows for a tagged file: the item's own, unless the screen prefers the tag's ("Tagged title"). */
    String infoTitle(AudioItem item) {
        return item.title;
    }

    static void tag(DataSource source, String artist, String album, String year) {
        // The title tag is always "Tagged title"; a screen that shows tag titles overrides
        // infoTitle to expect it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Tags the asset of that row. */
    void tagAsset(int position) throws Exception {
        // The tag's data source is built from the asset's descriptor, offset and length. With the
        // transform set in setup, it matches the source the screen reads for this asset ("asset@"
        // plus its offset).
        AssetFileDescriptor fd = app.getAssets().openFd(assetFolder() + "/" + adapter().getItem(position).url);
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Asset artist", "Asset album", "1999");
        fd.close();
    }

    /** Chooses track info for the row; answers the info dialog shown once the lookup is done. */
    Dialog trackInfo(int position) throws Exception {
        choose(position, R.string.audio_context_menu_track_info);
        // The progress dialog is taken from the list of shown dialogs and must be the newest, and
        // still showing, before deliver lets the lookup answer.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog progress = dialogs.get(dialogs.size() - 1);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        deliver();
        assertFalse(progress.isShowing());
        // After the lookup, the newest dialog is the info dialog and it has to be showing.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The dialog's text for that section, or null when the section is hidden. */
    static String section(Dialog info, int textId) {
        TextView text = (TextView) info.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    // ---- the jobs ----

    @Test
    public void theListShowsThePlaylistLoadedOrExpandedByItsManager() throws Exception {
        open();
        int[] arrays = trackArrays();
        // The expected titles are built from the same four arrays the screen ships, in order.
        Playlist expected = new Playlist.Builder(null, null).fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < expected.size(); i++) {
            titles.add(expected.getItem(i).title);
        }
        assertEquals(titles, rowTitles());
        // A screen that does not expand through its manager must not start the manager at all.
        if (!expandsThroughManager()) {
            assertEquals(Arrays.asList(), managerActions());
            return;
        }
        // First opening: nothing has been saved yet, so LOAD is followed by EXPAND.
        assertEquals("nothing saved yet: expanded", Arrays.asList("action.LOAD", "action.EXPAND"), managerActions());
        reopen();
        assertEquals(titles, rowTitles());
        // Traced over both openings: LOAD and EXPAND, then SAVE on leaving, then LOAD and SAVE on
        // opening again, with no second EXPAND.
        assertEquals("saved on leaving, loaded anew", Arrays.asList("action.LOAD", "action.EXPAND", "action.SAVE",
                "action.LOAD", "action.SAVE"), managerActions());
    }

    /** With the player stopped, an AutoPlayTrack extra plays its track once the screen's list is there. */
    @Test
    public void anAutoPlayTrackPlaysOnceTheListArrives() throws Exception {
        // Started directly with the extra, not through the launcher; track 1 has to play once the
        // screen's list has been delivered.
        controller = Robolectric.buildActivity(screen(), new Intent(app, screen()).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals(adapter().getItem(1).title, player.getNowPlayingText());
        // Turned while the track plays: it plays on and does not start again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int playedTo = player.getCurrentPosition();
        rotate();
        assertTrue(player.isPlaying());
        // The position may only have moved on, never back, so the turn neither stopped nor
        // restarted the track.
        assertTrue(player.getCurrentPosition() >= playedTo);
    }

    @Test
    public void aTapPlaysThatTrack() throws Exception {
        open();
        row(1).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals(adapter().getItem(1).title, player.getNowPlayingText());
        // Only the tapped row is marked; row 0 stays unmarked.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNext() throws Exception {
        open();
        // Play with nothing chosen starts the first row.
        click(R.id.play);
        assertEquals(adapter().getItem(0).title, player.getNowPlayingText());
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(adapter().getItem(1).title, player.getNowPlayingText());
        click(R.id.prev);
        assertEquals(adapter().getItem(0).title, player.getNowPlayingText());
        menu(R.id.stop);
        assertTrue(player.isStopped());

        // while the player holds another list, they only move the marked row
        player.setPlaylist(new Playlist.Builder("Other/playlist_9", "Other").build());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        // Two steps back from row 1: to row 0, then round to the last row (count - 1); the player
        // stays stopped.
        click(R.id.prev);
        assertTrue(row(adapter().getItemCount() - 1).isActivated());
        assertTrue(player.isStopped());
    }

    @Test
    public void whileATrackPlaysTheNotificationOpensItsScreen() throws Exception {
        open();
        row(1).performClick();
        deliver();
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals(adapter().getItem(1).title, notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent opens this screen with fromNotification set.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen().getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        menu(R.id.stop);
        assertTrue(shadowOf(player).isForegroundStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        click(R.id.play);
        click(R.id.pause);
        SeekBar seekBar = view(R.id.seekbar);
        // A user drag to 61000 ms shows "1:01" as the current time straight away.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals("1:01", text(R.id.time_current));
        // A change made in code to 0 is not a seek: after idling the player is at 61000 and the
        // bar is back there.
        seekBar.setProgress(0);
        idle();
        assertEquals(61000, player.getCurrentPosition());
        assertEquals("the player tells where it is", 61000, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossScreens() throws Exception {
        open();
        assertTrue(ticked(R.id.shuffle_mode_off));
        // Each tap on the shuffle indicator flips the mode, shows a toast and ticks the matching
        // menu entry.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(ticked(R.id.shuffle_mode_on));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        assertTrue(ticked(R.id.shuffle_mode_off));

        // The three arrays line up by index: each tap on repeat goes ONE_TRACK, then ALL_TRACKS,
        // then OFF, with that toast and that tick.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] ticks = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), toast());
            assertEquals(modes[i], player.getRepeatMode());
            assertTrue(ticked(ticks[i]));
        }

        // The toast count is taken first, so choosing modes from the menu must leave it unchanged.
        int toastsShown = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals("the menu shows no toast", toastsShown, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The modes live in the player, so they are still ticked after the screen is left and
        // opened again.
        reopen();
        assertTrue(ticked(R.id.shuffle_mode_on));
        assertTrue(ticked(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    /**
     * One dealing step for nextLeavesTheListOrder; it may throw, because it clicks and delivers.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Whether Next, after one of up to 20 deals, plays another track than the row below the playing
     * one: a shuffled list does so at each deal 2 times in 3, a list in its own order never.
     */
    boolean nextLeavesTheListOrder(Step deal) throws Exception {
        for (int deals = 0; deals < 20; deals++) {
            deal.run();
            List<String> titles = rowTitles();
            // The row below the playing one wraps round: with 4 rows and the last one playing,
            // index (3 + 1) % 4 = 0.
            String below = titles.get((titles.indexOf(player.getNowPlayingText()) + 1) % titles.size());
            click(R.id.next);
            if (!below.equals(player.getNowPlayingText())) {
                // One Next off the list order is enough to answer true.
                return true;
            }
        }
        // Under shuffle, missing in all 20 deals has a chance of (1/3)^20, about 2.9e-10.
        return false;
    }

    @Test
    public void shuffledEachRowPlaysWhatItShowsAndNextFollowsTheDealtOrder() throws Exception {
        open();
        List<String> titles = rowTitles();
        // Shuffle turns on, yet each row must still play what it shows and the rows keep their
        // order.
        click(R.id.indicator_shuffle);
        for (int position = 0; position < titles.size(); position++) {
            row(position).performClick();
            deliver();
            assertEquals(titles.get(position), player.getNowPlayingText());
            assertTrue(row(position).isActivated());
        }
        assertEquals(titles, rowTitles());
        // Each deal turns shuffle off and on again, which deals a new order.
        assertTrue(nextLeavesTheListOrder(() -> {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }));
        click(R.id.indicator_shuffle);
        // The third tap on the indicator above turned shuffle off; with it off, Next must follow
        // the rows in every deal.
        assertFalse("shuffle off", nextLeavesTheListOrder(() -> { }));
    }

    @Test
    public void aShuffledListReloadedOrRefreshedPlaysShuffled() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        row(0).performClick();
        deliver();
        // Each deal shuffles anew, since a reload keeps the order that the player already has.
        assertTrue(nextLeavesTheListOrder(() -> {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            // Screens with a manager reload through Refresh; the others are left and opened again.
            if (expandsThroughManager()) {
                menu(R.id.refresh);
            } else {
                reopen();
            }
        }));
    }

    @Test
    public void theMarkedRowStaysOnThePlayingTrackWhenTheListIsReloadedOrRefreshed() throws Exception {
        open();
        int live = rowOf(AudioItem.Type.LIVE_STREAM);
        // The live stream is played, so the marked row can be checked after the list comes back.
        row(live).performClick();
        deliver();
        reopen();
        if (expandsThroughManager()) {
            menu(R.id.refresh);
        }
        assertTrue(row(live).isActivated());
        assertFalse(row(0).isActivated());
        click(R.id.next);
        // Next plays the row after the stream, wrapping to row 0 when the stream is the last row.
        assertEquals(adapter().getItem((live + 1) % adapter().getItemCount()).title, player.getNowPlayingText());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        menu(R.id.share);
        // With nothing played yet, Share sends the first row's title.
        assertEquals(screen.getString(R.string.listening_to, adapter().getItem(0).title),
                shared().getStringExtra(Intent.EXTRA_TEXT));

        AudioItem remote = adapter().getItem(rowOf(AudioItem.Type.REMOTE));
        row(rowOf(AudioItem.Type.REMOTE)).performClick();
        deliver();
        menu(R.id.share);
        // For a remote track the URL follows the formatted text after a space, whereas the context
        // menu's share puts it inside the format.
        assertEquals(screen.getString(R.string.listening_to, remote.title) + " " + remote.url,
                shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAnewWithTheSpinner() throws Exception {
        open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        if (!expandsThroughManager()) {
            // Screens without a manager have no Refresh entry in the menu.
            assertNull("nothing to refresh", refresh);
            return;
        }
        List<String> titles = rowTitles();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The entry's action view (the spinner) stays expanded until the manager's reply has been
        // delivered.
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        // The refresh ends in a new EXPAND at the manager, and the rows are the same as before.
        assertEquals("action.EXPAND", managerActions().get(managerActions().size() - 1));
        assertEquals(titles, rowTitles());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // On a fresh screen, Go to current track only shows a toast saying there is none.
        assertEquals(screen.getString(R.string.no_current_track), toast());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheLiveStream() throws Exception {
        open();
        int asset = rowOf(AudioItem.Type.ASSET);
        tagAsset(asset);
        Dialog info = trackInfo(asset);
        // infoTitle lets a screen expect either the item's own title or the tag's.
        assertEquals(infoTitle(adapter().getItem(asset)), section(info, R.id.title_text));
        assertEquals("Asset artist", section(info, R.id.artist_text));
        assertEquals("Asset album", section(info, R.id.album_text));
        assertEquals("1999", section(info, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertEquals(adapter().getItem(asset).description, section(info, R.id.description_text));
        ok(info);

        AudioItem remote = adapter().getItem(rowOf(AudioItem.Type.REMOTE));
        tag(DataSource.toDataSource(remote.url), "Remote artist", "Remote album", "2002");
        info = trackInfo(rowOf(AudioItem.Type.REMOTE));
        assertEquals(infoTitle(remote), section(info, R.id.title_text));
        assertEquals("Remote artist", section(info, R.id.artist_text));
        assertEquals("Remote album", section(info, R.id.album_text));
        assertEquals("2002", section(info, R.id.year_text));
        ok(info);

        AudioItem live = adapter().getItem(rowOf(AudioItem.Type.LIVE_STREAM));
        info = trackInfo(rowOf(AudioItem.Type.LIVE_STREAM));
        // Lines in the stream's sections are separated by the system line separator, which is used
        // to build the expected text.
        String line = System.getProperty("line.separator");
        // The stream's title section is its own title, an empty line, then the song title the
        // media host reports.
        assertEquals(live.title + line + line + MediaHost.SONG_TITLE, section(info, R.id.title_text));
        assertNull(section(info, R.id.artist_text));
        String stream = section(info, R.id.shoutcast_text);
        assertTrue(stream, stream.startsWith(screen.getString(R.string.metadata_status_online) + line));
        assertTrue(stream, stream.endsWith(line + screen.getString(R.string.metadata_max_listeners, MediaHost.MAX_LISTENERS)
                + line + screen.getString(R.string.metadata_bitrate, MediaHost.BITRATE)));
        assertEquals(live.description, section(info, R.id.description_text));
    }

    @Test
    public void setsARingtoneNotificationOrAlarmSoundAfterTheGrantsOrSaysWhyNot() throws Exception {
        open();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Writing system settings is made to fail, so canWrite is false and the screen has to ask
        // for that grant first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(app));
        int asset = rowOf(AudioItem.Type.ASSET);
        choose(asset, R.string.audio_context_menu_ringtone);
        // The ringtone choice first shows a confirmation. Accepting it opens the system's
        // write-settings screen for this package.
        assertEquals(screen.getString(R.string.write_settings_permission_request), confirm());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the setting now allowed, the settings screen's result makes the screen ask for
        // storage permission next.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        grant(storage);
        deliver();
        Intent set = lastStarted(SetRingtoneService.class);
        // After both grants, SetRingtoneService gets the asset's item, the screen's asset folder
        // and the ringtone type.
        assertEquals(adapter().getItem(asset).url, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).url);
        assertEquals(assetFolder(), set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

        // with both grants the other sounds are set at once
        int remote = rowOf(AudioItem.Type.REMOTE);
        choose(remote, R.string.audio_context_menu_notification_sound);
        deliver();
        set = lastStarted(SetRingtoneService.class);
        assertEquals(adapter().getItem(remote).url, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).url);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        choose(asset, R.string.audio_context_menu_alarm_sound);
        deliver();
        assertEquals(RingtoneManager.TYPE_ALARM, lastStarted(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

        // The number of starts so far; the refusals below must not add any.
        int sets = started.size();
        choose(rowOf(AudioItem.Type.LIVE_STREAM), R.string.audio_context_menu_alarm_sound);
        // A live stream cannot be set as a sound; the toast names the kind of sound asked for.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());

        // the storage grant asked again, after its reason; meanwhile the phone went
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied again and the system asks for a reason, so the screen explains before
        // asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(asset, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.file_save_permission_request), confirm());
        storage = shadowOf(screen).getLastRequestedPermission();
        // The phone type changes to none between the request and the grant, so the ringtone is
        // refused with the wifi message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grant(storage);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        // With no phone, the row's context menu no longer offers the ringtone entry.
        assertFalse(contextMenu(asset).contains(screen.getString(R.string.audio_context_menu_ringtone)));

        // External storage is removed, so the alarm sound is refused with the storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(asset, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), toast());
        deliver();
        assertEquals("nothing set after a refusal", sets, started.size());
    }

    @Test
    public void shareSendsOneTrack() throws Exception {
        open();
        AudioItem remote = adapter().getItem(rowOf(AudioItem.Type.REMOTE));
        choose(rowOf(AudioItem.Type.REMOTE), R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, remote.title + " " + remote.url),
                shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayersBroadcastsUpdateTitleTimesSeekBarAndButtons() throws Exception {
        open();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        row(1).performClick();
        deliver();
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() > 2000);

        click(R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the time blinks", View.INVISIBLE, view(R.id.time_current).getVisibility());

        menu(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    /** The turn remakes the screen before its playlist manager has delivered the list again. */
    @Test
    public void rotationKeepsTheTrackInfoDialogsAndTheListPosition() throws Exception {
        open();
        AudioItem asset = adapter().getItem(rowOf(AudioItem.Type.ASSET));
        tagAsset(rowOf(AudioItem.Type.ASSET));
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Lookups are only collected here, not run, so the turn comes while the first one is still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        choose(rowOf(AudioItem.Type.ASSET), R.string.audio_context_menu_track_info);
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(1, 0);
        idle();
        rotate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("the lookup starts anew", progress instanceof ProgressDialog && progress.isShowing());
        // The lookup started before the turn and the one started anew after it are both queued.
        assertEquals(2, lookups.size());
        // Runs both lookups in order, then delivers, so the info dialog shows on the new screen.
        lookups.get(0).run();
        lookups.get(1).run();
        deliver();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Asset artist", section(info, R.id.artist_text));

        // A second turn, with the info dialog already shown, must keep that dialog and row 1 at
        // the top.
        rotate();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(infoTitle(asset), section(info, R.id.title_text));
        assertEquals("Asset artist", section(info, R.id.artist_text));
        assertEquals(1, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        // The action bar has to show Up for the home item to lead back.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        // Up starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
