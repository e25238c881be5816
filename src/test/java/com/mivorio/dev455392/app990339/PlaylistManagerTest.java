/*
 * Runs the same load, expand, save and cancel checks against all five playlist managers, which
 * reach their playlist and status through differently named static members wrapped in Manager.
 * listen registers for a manager's broadcasts and starts a new service controller; start sends it
 * an action and waits until a given total of broadcasts has been heard. Each test loops over
 * MANAGERS, and a test's later steps reuse the service instance from the first start, so the
 * cumulative heard list covers every request, including its order and status.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for every extra and status name the managers read or send; AudioServiceTest builds
     * its expand extras from it as well.
     */
    static final String EXTRA = "com.mivorio.dev455392.app990339.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;

    /** A manager and the static members through which its screen reaches it (each names them its own way). */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            // The class name minus its suffix, for example "Audio550405_PlaylistManager" gives
            // "Audio550405".
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
        }

        /**
         * For "Audio550405" this gives
         * "com.mivorio.dev455392.app990339.Audio550405.PlaylistManager.", followed by "action." or
         * "broadcast." and a name.
         */
        String prefix() {
            return "com.mivorio.dev455392.app990339." + screen + ".PlaylistManager.";
        }
    }

    /**
     * Three names are used for the playlist accessors and two for the status reader; the list
     * holds five managers.
     */
    static final Manager[] MANAGERS = {
        new Manager(Audio550399_PlaylistManager.class, Audio550399_PlaylistManager::setCurrentPlaylist,
                Audio550399_PlaylistManager::getCurrentPlaylist, Audio550399_PlaylistManager::getStatus),
        new Manager(Audio550401_PlaylistManager.class, Audio550401_PlaylistManager::setSharedPlaylist,
                Audio550401_PlaylistManager::getSharedPlaylist, Audio550401_PlaylistManager::getStatus),
        new Manager(Audio550405_PlaylistManager.class, Audio550405_PlaylistManager::setCurrentPlaylist,
                Audio550405_PlaylistManager::getCurrentPlaylist, Audio550405_PlaylistManager::readStatus),
        new Manager(Audio550417_PlaylistManager.class, Audio550417_PlaylistManager::setCurrentPlaylist,
                Audio550417_PlaylistManager::getCurrentPlaylist, Audio550417_PlaylistManager::readStatus),
        new Manager(Audio555563_PlaylistManager.class, Audio555563_PlaylistManager::setLoadedPlaylist,
                Audio555563_PlaylistManager::getLoadedPlaylist, Audio555563_PlaylistManager::readStatus),
    };

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    /**
     * Null until the first start after listen, so each manager gets its own service instance.
     */
    private ServiceController<? extends IntentService> controller;

    /** Listens to the manager's broadcasts, as its screen does: each heard as NAME[:STATUS]. */
    private void listen(Manager m) {
        heard.clear();
        IntentFilter filter = new IntentFilter();
        // LocalBroadcastManager only matches an intent whose categories are all in the filter, so
        // the DEFAULT category is needed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, a not-loaded broadcast with STATUS "STALE" is stored as
                // "PLAYLIST_NOT_LOADED:STALE"; a broadcast without a status stores only the name.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
        // Receivers from earlier managers stay registered, but their filters use other prefixes,
        // so they hear nothing from this manager.
        controller = null;
    }

    /** Starts the manager with the action (the service runs it on its worker thread) and waits for n broadcasts. */
    private void start(Manager m, String action, Intent extras, int n) throws InterruptedException {
        Intent intent = new Intent(m.prefix() + "action." + action, null, context, m.type).putExtras(extras);
        // The first start creates the service; later starts hand the same instance a new intent,
        // so a CANCEL reaches the service that handles the requests after it.
        controller = (controller == null) ? Robolectric.buildService(m.type, intent).create() : controller.withIntent(intent);
        controller.startCommand(0, 1);
        // n is the total expected in heard, not the number of new broadcasts; the wait is at most
        // 500 rounds of 10 ms, idling the main looper so broadcasts posted there are delivered.
        // With n of 0 it does not wait at all.
        for (int i = 0; i < 500 && heard.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent load(String filename, long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Two tracks, an asset and a live stream, with ALL_TRACKS repeat, so a load can be checked for
     * item kinds and repeat mode.
     */
    private Playlist playlistOf(String screen) {
        Playlist.Builder builder = new Playlist.Builder(screen + "/playlist_0", screen);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.addTracks(new String[] {"tone_1.wav", "http://localhost:8765/live"}, new String[] {"Tone", "Live"},
                new String[] {"a tone", "a stream"}, new String[] {"asset", "live_stream"}).build();
    }

    @Test
    public void loadAnswersLoadedOnlyForAFreshSavedPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            new Playlist.Loader(playlistOf(m.screen)).save(context, "fresh.json");
            // A file written just now, checked against a maximum age of one day, is fresh and
            // loads.
            start(m, "LOAD", load("fresh.json", DAY), 1);
            Playlist loaded = m.getPlaylist.get();
            assertEquals(m.screen, "[PLAYLIST_LOADED]", heard.toString());
            assertEquals(m.screen + "/playlist_0", loaded.id);
            assertEquals("Audio item kinds", "[true, false]", "[" + loaded.getItem(0).isAsset() + ", " + loaded.getItem(1).isAsset() + "]");
            assertTrue(loaded.getItem(1).type.isLiveStream());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(context));

            new Playlist.Loader(playlistOf(m.screen)).save(context, "stale.json");
            // Backdates the file by two days, so a maximum age of one day finds it stale.
            assertTrue(context.getFileStreamPath("stale.json").setLastModified(System.currentTimeMillis() - 2 * DAY));
            // An empty file stands for a playlist that cannot be parsed.
            context.openFileOutput("broken.json", 0).close();
            start(m, "LOAD", load("stale.json", DAY), 2);
            start(m, "LOAD", load("missing.json", DAY), 3);
            // The expected result shows that a maximum age of 0 loads the two-day-old file anyway.
            start(m, "LOAD", load("stale.json", 0), 4);
            start(m, "LOAD", load("broken.json", DAY), 5);
            assertEquals(m.screen, "[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND, "
                    + "PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:ERROR_LOADING]", heard.toString());
            // The status reflects only the last request, the broken file.
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(context));
        }
    }

    private static String urls(Playlist p) {
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            urls.add(p.getUrl(i));
        }
        return urls.toString();
    }

    @Test
    public void expandPutsTheFeedsEpisodesInItsPlaceAndSaves() throws Exception {
        TestMediaHost.ensureRunning();
        for (Manager m : MANAGERS) {
            listen(m);
            m.setPlaylist.accept(new Playlist.Builder(m.screen + "/playlist_0", m.screen).build());
            // Expands an empty playlist with the Audio550399 resources; SAVE_AFTER_EXPANDING makes
            // the manager save after expanding, so two broadcasts are awaited.
            start(m, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550399_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550399_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550399_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550399_track_types)
                    .putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
            assertEquals(m.screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
            Playlist expanded = m.getPlaylist.get();
            String episodes = "http://localhost:8765/audio/episode-1.wav, http://localhost:8765/audio/episode-2.wav]";
            // The assets, remote track and live stream keep their places, and the feed's two
            // episodes take the feed's place, giving six URLs.
            assertEquals("[tone_1.wav, tone_2.wav, http://localhost:8765/audio/Audio550399.wav, http://localhost:8765/live, "
                    + episodes, urls(expanded));
            // Item 5, the second episode, takes its title and album from the feed.
            assertEquals("Episode 2 (Stand-in Podcast)", expanded.getItem(5).title + " (" + expanded.getItem(5).album + ")");
            assertEquals(m.screen, expanded.title);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(context));
            Playlist.Loader saved = new Playlist.Loader();
            saved.load(context, "expanded.json");
            // Reloading the saved file gives the same URLs in the same order.
            assertEquals(urls(expanded), urls(saved.getPlaylist(context)));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            m.setPlaylist.accept(playlistOf(m.screen));
            start(m, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"), 1);
            // Saving with no current playlist must produce ERROR:ERROR_SAVING.
            m.setPlaylist.accept(null);
            start(m, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "nothing.json"), 2);
            assertEquals(m.screen, "[PLAYLIST_SAVED, ERROR:ERROR_SAVING]", heard.toString());
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(context));
            Playlist.Loader saved = new Playlist.Loader();
            saved.load(context, "saved.json");
            assertEquals("[tone_1.wav, http://localhost:8765/live]", urls(saved.getPlaylist(context)));
        }
    }

    @Test
    public void cancelStopsTheRequestWithItsCancelledStatus() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            new Playlist.Loader(playlistOf(m.screen)).save(context, "fresh.json");
            // CANCEL sends nothing, so zero broadcasts are awaited.
            start(m, "CANCEL", new Intent(), 0);
            // With maxAge 0 the file would load, as the load test shows, so the CANCELLED_LOADING
            // error comes from the earlier cancel.
            start(m, "LOAD", load("fresh.json", 0), 1);
            assertEquals(m.screen, "[ERROR:CANCELLED_LOADING]", heard.toString());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(context));
            // An expand ends there too; the load after it shows that nothing else was sent between.
            m.setPlaylist.accept(playlistOf(m.screen));
            start(m, "EXPAND", new Intent(), 2);
            start(m, "LOAD", load("fresh.json", 0), 3);
            assertEquals(m.screen, "[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_LOADING]",
                    heard.toString());
        }
    }
}
