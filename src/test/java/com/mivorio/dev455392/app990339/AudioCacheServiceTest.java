/*
 * Drives the audio cache service and its worker services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) in Robolectric against a local media host. A test starts or
 * binds the cache service, then runs each worker service it started by hand and idles the main
 * looper, so the broadcasts reach a local receiver. The receiver records every broadcast it hears
 * under its short name. Tests then check that record together with the cache items, the cached
 * files and the services started next. The worker services get their intents only through
 * nextStarted and runNext, in the order the service started them.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix carried by every action and extra name here; both the recorder and the
     * intents built below depend on it.
     */
    private static final String P = "com.mivorio.dev455392.app990339.";
    private static final String HOST = "http://localhost:8765";
    /**
     * Each short action name the recorder listens for; the test's asserts compare against these
     * suffixes, never against the full action names.
     */
    private static final String[] HEARD = {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder in the order broadcasts arrive; several tests clear it partway
     * through, so that only what follows gets counted.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every cache-service controller built here is kept so tearDown can destroy each one,
     * including the ones a test already threw away.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so that, for example, P + "AudioCache.broadcast.DELETED"
            // is recorded as "AudioCache.broadcast.DELETED".
            heard.add(intent.getAction().substring(P.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        // The tracks under HOST are served by this media host, so it has to be up before any
        // download starts.
        TestMediaHost.ensureRunning();
        // Reports external storage as mounted, so code that checks the storage state before it
        // writes the cache finds storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's work at once on the thread that starts it, so the tests need no
        // extra waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : HEARD) {
            filter.addAction(P + action);
        }
        // Registered with the local broadcast manager, since that is where the services'
        // broadcasts go.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
    }

    /** Starts the cache service by intent, as the screens do while it is not bound. */
    private AudioCacheService startCache(String action, String fromUri, PendingIntent autoplay) {
        // Builds the action as P + "AudioCache.action." + action, for example the DOWNLOAD action,
        // addressed to AudioCacheService.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        // The AUTOPLAY flag is true only when a play intent is given; the pending intent itself
        // goes in a separate extra, which may be null.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
        started.add(controller);
        // Each start gets the number of controllers built so far as its start id, so every start
        // here has its own id.
        controller.create().startCommand(0, started.size());
        return controller.get();
    }

    /** Binds the cache service as the screens' cacheConnection does and names its file. */
    private AudioCacheService bindCache(String cacheFile) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        // Binding goes through onBind directly. The returned binder is expected to be a
        // ServiceBinder whose reference leads back to the service.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
        // Naming the file starts an AudioCacheLoader; it runs here, so the cache map is loaded
        // before the caller uses the service.
        service.changeFile(cacheFile);
        runNext(AudioCacheLoader.class);
        return service;
    }

    private Intent nextStarted(Class<?> cls) {
        // Takes the next service start the application recorded and asserts it is of the expected
        // class; it fails when that start was of another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started worker service's job, then lets the main thread take the replies. */
    private void runNext(Class<? extends IntentService> cls) throws Exception {
        Intent intent = nextStarted(cls);
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is protected, so it is looked up by reflection and made accessible. The
        // job then runs on the test thread, not on a worker thread.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // The job's broadcasts and replies are posted to the main looper; idling it delivers them
        // to the recorder and to the cache service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PendingIntent playIntent() {
        // An immutable pending intent for the player's PLAY action; the tests only check that this
        // action is what gets started.
        return PendingIntent.getService(app, 0, new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }

    private AudioCacheService download(String url, PendingIntent autoplay) throws Exception {
        AudioCacheService service = startCache("DOWNLOAD", url, autoplay);
        // The cache service starts a FileDownloader, and its job runs here to the end before the
        // asserts.
        runNext(FileDownloader.class);
        return service;
    }

    @Test
    public void downloadPutsTrackInCacheFolderAndPlaysIt() throws Exception {
        String url = HOST + "/audio/cache-download.wav";
        AudioCacheService service = download(url, playIntent());

        // The cached file's path comes from the service; the asserts require it to sit directly in
        // the cache folder.
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertTrue(service.getCacheItem(url).pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(heard.containsAll(java.util.Arrays.asList("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED")));
        // With a play intent given, the PLAY action is the next start after the downloader's.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsTheHostRefusesOrWithTheWrongTypeEndInError() throws Exception {
        // Two failing URLs, a page that is not audio and a track the host does not have; each must
        // end in an error with no file left behind.
        for (String url : new String[]{HOST + "/page.html", HOST + "/missing.wav"}) {
            // Cleared for each URL, so the second round's asserts cannot see the first round's
            // broadcasts.
            heard.clear();
            AudioCacheService service = download(url, null);

            assertTrue(heard.contains("FileDownloader.broadcast.ERROR"));
            assertFalse(heard.contains("FileDownloader.broadcast.DOWNLOADED"));
            assertTrue(heard.contains("AudioCache.broadcast.ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndReportsCancelledOnce() throws Exception {
        // The media host's tones arrive in one go; this server holds its reply midway so the
        // cancel lands while the download runs.
        GatedAudioServer server = new GatedAudioServer();
        // The server listens on a free port of its own, so the URL is built from the port it got.
        String url = "http://localhost:" + server.socket.getLocalPort() + "/audio/long.wav";
        // A bound client downloads here, unlike the started service in the other download tests.
        AudioCacheService service = bindCache("cancel.dat");
        service.downloadFile(url);
        // This downloader is created and started as a real service instead of through runNext. Its
        // work then runs apart from the test thread, so the test can go on while the reply waits.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // Waits for the first megabyte to be sent, so the cancel below lands while the download is
        // still running.
        assertTrue(server.started.await(10, TimeUnit.SECONDS));

        // Cancelling sends another start to FileDownloader; the same downloader instance gets it
        // below as start id 2.
        service.cancelDownload(url);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // Lets the server send the rest once the cancel has been delivered.
        server.release.countDown();
        // Idles every looper so the downloader's queued work and the cancel are handled; the main
        // looper is idled after them for the broadcasts they post.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The downloader asks for audio only, as its request headers show.
        assertTrue(server.request.toString().contains("Accept: audio/*"));
        // Exactly one CANCELLED, and neither ERROR nor DOWNLOADED: the cancel ends the download
        // without a second report.
        assertEquals(1, Collections.frequency(heard, "FileDownloader.broadcast.CANCELLED"));
        assertFalse(heard.contains("FileDownloader.broadcast.ERROR"));
        assertFalse(heard.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
    }

    @Test
    public void deleteRemovesTheFileAndReportsDeleted() throws Exception {
        String url = HOST + "/audio/cache-delete.wav";
        AudioCacheService service = download(url, null);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // DELETE is sent straight to the same service with start id 2. No worker runs for it: one
        // idle is enough.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertTrue(heard.contains("AudioCache.broadcast.DELETED"));
        assertFalse(service.getCacheItem(url).pinned);
        // After deleting, the item is neither pinned nor downloaded: it goes back to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void savedCacheFileLoadsTheSameItems() throws Exception {
        AudioCacheService first = bindCache("saved.dat");
        // Item "a" gets only a status and "b" gets only the flag and progress, so each field can
        // be told apart after the reload.
        first.setItemStatus("a", CacheItem.Status.QUEUED);
        first.setItemFlag("b", true);
        first.updateItemProgress("b", 4200, CacheItem.Status.PAUSED);
        // SAVE_CACHE starts an AudioCacheSaver, which runs on the next line and writes
        // "saved.dat".
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        runNext(AudioCacheSaver.class);
        // bindCache put the first service's controller at index 0; it is destroyed and removed
        // here before the second service starts.
        started.remove(0).destroy();
        AudioCacheService.putCache("saved.dat", null);

        // A second service, started this time. It then gets a LOAD_CACHE with the file name, and
        // its loader runs before the file is named.
        AudioCacheService second = startCache("LOAD_CACHE", null, null);
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "saved.dat"), 0, 2);
        runNext(AudioCacheLoader.class);
        second.changeFile("saved.dat");

        assertEquals(CacheItem.Status.QUEUED, second.getCacheItem("a").status);
        assertFalse(second.getCacheItem("a").pinned);
        assertTrue(second.getCacheItem("b").pinned);
        assertEquals(CacheItem.Status.PAUSED, second.getCacheItem("b").status);
        // The progress given with PAUSED (4200) must survive the save and the load unchanged.
        assertEquals(4200, second.getCacheItem("b").progress);
    }

    @Test
    public void boundClientFindsTheDownloadedTrack() throws Exception {
        String url = HOST + "/audio/cache-bound.wav";
        AudioCacheService service = bindCache("bound.dat");
        // Before the download, a fresh cache file knows nothing of this URL.
        assertFalse(service.isDownloaded(url));
        service.downloadFile(url);
        runNext(FileDownloader.class);

        assertTrue(service.isDownloaded(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void downloadOfACachedTrackPlaysAtOnceWithoutStayingInForeground() throws Exception {
        String url = HOST + "/audio/cache-again.wav";
        // The first download puts the track in the cache; the broadcast record is then cleared, so
        // only the second request's broadcasts are counted.
        AudioCacheService service = download(url, null);
        heard.clear();

        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The second request for a cached track broadcasts ALREADY_IN_CACHE and nothing else: no
        // downloader broadcasts at all.
        assertEquals(Collections.singletonList("AudioCache.broadcast.ALREADY_IN_CACHE"), heard);
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // After PLAY nothing else was started, so no FileDownloader ran for the cached track.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws Exception {
        String url = HOST + "/audio/cache-overwrite.wav";
        AudioCacheService service = download(url, null);
        File file = new File(service.getFilePath(url));
        long length = file.length();
        // Shrinks the cached file to one byte, so that only a real second download can bring back
        // its length.
        java.nio.file.Files.write(file.toPath(), new byte[]{1});

        // The second argument asks for an overwrite, so the cached file is fetched again even
        // though it is already there.
        service.downloadWithOptions(url, true, false, null);
        runNext(FileDownloader.class);

        assertEquals(length, file.length());
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterItsUrl() throws Exception {
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        // Starts the downloader with a folder as TO_PATH and no cache service; the file inside is
        // named after the URL's last path part.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", HOST + "/audio/into-folder.wav")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        runNext(FileDownloader.class);

        assertTrue(new File(folder, "into-folder.wav").exists());
    }

    @Test
    public void mergedCacheFileJoinsTheCurrentOneAndIsDeleted() throws Exception {
        AudioCacheService service = bindCache("merge-old.dat");
        service.setItemFlag("a", true);
        // Changing the file saves the old one and loads the new one, which is why a saver and then
        // a loader run next.
        service.changeFile("merge-new.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        // Merging reads "merge-old.dat" into the current map, as the pinned "a" shows, and then
        // deletes the old file.
        service.mergeCacheFile("merge-old.dat");
        runNext(AudioCacheLoader.class);

        assertTrue(service.getCacheItem("a").pinned);
        assertTrue(heard.contains("AudioCache.broadcast.LOADED"));
        assertFalse(app.getFileStreamPath("merge-old.dat").exists());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        String url = HOST + "/audio/cache-earlier.wav";
        AudioCacheService service = bindCache("earlier.dat");
        service.downloadFile(url);
        // The downloader's intent is taken now but run only after the file has changed, so the
        // download finishes under the later cache file.
        Intent download = nextStarted(FileDownloader.class);
        service.changeFile("later.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // Calls onHandleIntent directly on a fresh downloader, so the download itself runs only
        // here.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        // The finished download starts an AudioCacheUpdater; running it writes the result into the
        // earlier file.
        runNext(AudioCacheUpdater.class);

        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
        // The current map ("later.dat") does not get the item; it is checked in "earlier.dat",
        // read straight from storage.
        assertFalse(service.isDownloaded(url));
        CacheItem item = AudioCacheMap.load(app, "earlier.dat").getItem(url);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(new File(new File(service.getCachePath()), item.fileName).exists());
    }

    /** Serves one 3 MB audio reply: its first MB, then the rest once released. */
    static final class GatedAudioServer implements Runnable {
        /**
         * One mebibyte, 1 << 20 = 1048576 bytes; the reply is three of these.
         */
        private static final int MB = 1 << 20;
        /**
         * Port 0 takes any free port; the backlog of one and the loopback address are enough for
         * the single connection this server accepts.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final StringBuilder request = new StringBuilder();

        /**
         * The thread is a daemon, so a server still blocked in accept or await cannot keep the
         * test JVM running.
         */
        GatedAudioServer() throws Exception {
            Thread thread = new Thread(this, "GatedAudioServer");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                // Keeps request header lines until the blank line that ends the headers; the
                // request body is never read.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    request.append(line).append('\n');
                }
                OutputStream out = client.getOutputStream();
                // Content-Length says 3 * MB = 3145728 bytes, so the client keeps reading after
                // the first megabyte.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + 3 * MB + "\r\n\r\n")
                        .getBytes("ISO-8859-1"));
                out.write(new byte[MB]);
                out.flush();
                // Signals the test only after the first megabyte has been flushed.
                started.countDown();
                // Holds back the rest until the test has sent its cancel.
                release.await();
                // The remaining 2 MB; writing fails if the client has closed, and the catch below
                // takes that failure.
                out.write(new byte[2 * MB]);
            } catch (Exception e) {
                // the download stopped reading
            }
        }
    }
}
