/*
 * Tests the three background lookups: the Shoutcast status lookup, the stream-tag lookup and the
 * asset-tag lookup. Each test runs a task, waits for it and idles the main looper so its listener
 * is called, then checks what the shared Report recorded. Shoutcast cases run either against the
 * MediaHost on port 8765 or against a throwaway JDK HttpServer on a free port that answers every
 * path with one fixed code and page. Tag cases seed Robolectric's shadow metadata retriever for
 * the data source the task will open.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** What a lookup reported to its listener. */
    private static final class Report implements AudioItemListener, TrackInfoCallback {
        /**
         * Holds the url the test passed in, so that the url onError reports can be compared with
         * it; no callback sets it.
         */
        String url;
        /**
         * Any of the three callbacks sets this, so finish can assert that some result arrived
         * whatever its kind.
         */
        boolean reported;
        ShoutcastInfo info;
        String failedUrl;
        int errorCode;
        TrackInfo track;

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            reported = true;
            this.info = info;
        }

        @Override
        public void onError(String url, int errorCode) {
            reported = true;
            failedUrl = url;
            this.errorCode = errorCode;
        }

        @Override
        public void onTrackInfo(TrackInfo track) {
            reported = true;
            this.track = track;
        }
    }

    /** Waits for the task's background work, then lets the main looper hand on its result. */
    private static Report finish(AsyncLoader<?, ?> task, Report report) throws Exception {
        // get waits up to ten seconds for the background work and fails with its exception or a
        // timeout. The result reaches the listener only through the main looper, so without the
        // idle below, reported would still be false.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(report.reported);
        return report;
    }

    private static Report lookUpShoutcast(String url) throws Exception {
        Report report = new Report();
        report.url = url;
        ShoutcastInfoTask task = new ShoutcastInfoTask(report);
        task.execute(url);
        return finish(task, report);
    }

    /** Looks up the stream at path on a web server that answers every page with this code and page. */
    private static Report lookUpOnServer(final int code, final String page, String path) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress, so this server
        // never clashes with the media host's 8765 or with another test's server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The body length is passed as a fixed Content-Length, so an error code such as 404
            // still goes out with its page.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return lookUpShoutcast("http://localhost:" + server.getAddress().getPort() + path);
        } finally {
            // stop(0) closes at once; finish has already waited for the lookup inside
            // lookUpShoutcast, so nothing is still reading from the server.
            server.stop(0);
        }
    }

    private static TrackInfo lookUpStreamTags(String url) throws Exception {
        Report report = new Report();
        StreamMetadataTask task = new StreamMetadataTask(report);
        task.execute(url);
        return finish(task, report).track;
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(TrackInfo track, String title, String artist, String album, String year) {
        assertEquals(title, track.title);
        assertEquals(artist, track.artist);
        assertEquals(album, track.album);
        assertEquals(year, track.year);
    }

    @Test
    public void shoutcastLookupGivesTheStreamsListenersBitrateAndSongTitle() throws Exception {
        TestMediaHost.ensureRunning();
        try (InputStream listener = new URL("http://localhost:8765/live").openStream()) {
            listener.read(); // the host counts a listener before it sends the audio
            ShoutcastInfo info = lookUpShoutcast("http://localhost:8765/live").info;
            // These use >= rather than == because a host already serving from another run may have
            // listeners of its own; peak can't be below current, since the host raises it with
            // each new listener.
            assertTrue(info.currentListeners >= 1);
            assertTrue(info.uniqueListeners >= 1);
            assertTrue(info.peakListeners >= info.currentListeners);
            assertNotEquals(0, info.status);
            assertEquals(MediaHost.MAX_LISTENERS, info.maxListeners);
            assertEquals(MediaHost.BITRATE, info.bitrate);
            assertEquals(MediaHost.SONG_TITLE, info.getSongTitle());
        }
    }

    @Test
    public void shoutcastLookupOnAServerWithoutStatusLineReportsTheUrlAndCode() throws Exception {
        // The page has no comma-separated status line, so the task reports NO_STATUS_LINE with the
        // url it was given, and no ShoutcastInfo arrives.
        Report report = lookUpOnServer(200, "<html><body>Not audio</body></html>", "/stream");
        assertNull(report.info);
        assertEquals(report.url, report.failedUrl);
        assertEquals(ShoutcastInfoTask.NO_STATUS_LINE, report.errorCode);
    }

    @Test
    public void statusLineFieldsAreReadInOrderAndTheSongTitleKeepsItsCommas() throws Exception {
        // The fields are taken in order: 5 current, 1 status, 9 peak, 32 max, 4 unique and 64
        // bitrate. Everything after the sixth comma, "Band, The - Song", becomes the title, so
        // commas inside a title survive.
        ShoutcastInfo info = lookUpOnServer(200, "<html><head></head><body>5,1,9,32,4,64,Band, The - Song</body></html>", "/").info;
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Band, The - Song", info.getSongTitle());
    }

    @Test
    public void failedShoutcastLookupsReportTheirCodes() throws Exception {
        // An HTTP error answer is reported with its own status code, 404 here. A string that isn't
        // a url, or a url with a scheme other than http, gives BAD_URL instead.
        assertEquals(404, lookUpOnServer(404, "Not found", "/").errorCode);
        assertEquals(ShoutcastInfoTask.BAD_URL, lookUpShoutcast("no url").errorCode);
        assertEquals(ShoutcastInfoTask.BAD_URL, lookUpShoutcast("ftp://localhost/stream").errorCode);
        int closedPort;
        // Opening and closing a ServerSocket on port 0 gives a port with nothing listening, so the
        // lookup's connection is refused and it reports NO_CONNECTION.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(ShoutcastInfoTask.NO_CONNECTION, lookUpShoutcast("http://localhost:" + closedPort + "/").errorCode);
    }

    @Test
    public void assetMetadataLookupGivesTheTrackTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes only give the file a length for the descriptor; the shadow
            // retriever answers from the tags registered below, not from the file's content.
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The data source is keyed by this descriptor, offset 0 and the file length. It has to
        // match what the task opens, or the shadow would hold no tags for it.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "Tone", "Band", "Record", "1999");
        Report report = new Report();
        AssetMetadataTask task = new AssetMetadataTask(report);
        task.execute(asset);
        assertTags(finish(task, report).track, "Tone", "Band", "Record", "1999");
    }

    @Test
    public void streamMetadataLookupGivesTheTrackTags() throws Exception {
        // No server is contacted; the shadow retriever answers from the tags registered under this
        // url.
        String url = "http://localhost:8765/audio/one.wav";
        tag(DataSource.toDataSource(url), "One", "Singer", "Album", "2001");
        assertTags(lookUpStreamTags(url), "One", "Singer", "Album", "2001");
    }

    @Test
    public void unreadableTrackGivesNoTags() throws Exception {
        String url = "http://localhost:8765/page.html";
        // The shadow throws IllegalArgumentException when the task sets this url as its source;
        // the task then reports a null TrackInfo instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        assertNull(lookUpStreamTags(url));
    }
}
