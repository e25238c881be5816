/*
 * Serves HTTP/1.0 on the loopback address only. One daemon thread accepts connections and a daemon
 * thread per connection reads the request line and headers, then answers by path. Open /live
 * connections raise the listener counts that /7.html reports.
 */
package mediahost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the media servers the app's playlists point at (podcast feeds, audio files and a
 * Shoutcast live stream), serving on this machine only:
 * <ul>
 * <li>{@code /podcast.xml}: an RSS feed whose two episodes are enclosures on this host;</li>
 * <li>{@code /audio/NAME.wav}: a short generated tone (audio/wav);</li>
 * <li>{@code /live}: an endless audio/mpeg stream, as a Shoutcast server sends it;</li>
 * <li>{@code /7.html}: the Shoutcast status line of that stream: current listeners (the open
 * {@code /live} connections), status, peak, max, unique listeners, bitrate, song title;</li>
 * <li>{@code /page.html}: a plain text/html page; anything else is 404.</li>
 * </ul>
 * Start it with {@code java -cp target/classes mediahost.MediaHost [port]} (default {@value #PORT}).
 */
public final class MediaHost {
    public static final int PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final String SONG_TITLE = "Stand-in Tone";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ServerSocket server;
    private final Set<String> listenerAddresses = Collections.synchronizedSet(new HashSet<String>());
    private int currentListeners;
    private int peakListeners;

    private MediaHost(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setReuseAddress(true);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "MediaHost");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a host on the given port (0: any free port). */
    public static MediaHost start(int port) throws IOException {
        return new MediaHost(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        MediaHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Media host serving on http://localhost:" + host.getPort() + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "MediaHost-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
            String requestLine = in.readLine();
            String hostHeader = "localhost:" + getPort();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("host:")) {
                    hostHeader = line.substring(5).trim();
                }
            }
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            OutputStream out = socket.getOutputStream();
            boolean head = "HEAD".equals(method);
            if ("/live".equals(path)) {
                stream(socket, out, head);
            } else if ("/7.html".equals(path)) {
                respond(out, 200, "text/html", status().getBytes(UTF8), head);
            } else if ("/podcast.xml".equals(path)) {
                respond(out, 200, "application/rss+xml", feed("http://" + hostHeader).getBytes(UTF8), head);
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                respond(out, 200, "audio/wav", tone(path.hashCode()), head);
            } else if ("/page.html".equals(path)) {
                respond(out, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(UTF8), head);
            } else {
                respond(out, 404, "text/plain", "Not found".getBytes(UTF8), head);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void respond(OutputStream out, int code, String type, byte[] body, boolean head) throws IOException {
        String header = "HTTP/1.0 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(header.getBytes(UTF8));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /** Sends silence in MP3-sized chunks until the listener disconnects. */
    private void stream(Socket socket, OutputStream out, boolean head) throws IOException {
        String header = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in live stream\r\n"
                + "icy-br: " + BITRATE + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(UTF8));
        out.flush();
        if (head) {
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        listenerAddresses.add(socket.getInetAddress().getHostAddress());
        try {
            // The chunks are all zero bytes, not encoded MP3 frames as a Shoutcast server relays.
            // At 128 kbit/s, each 100 ms chunk is 128*1000/8/10 = 1600 bytes.
            byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
            while (true) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private synchronized String status() {
        // The status field is always 1 and the song title never changes here. A Shoutcast server
        // instead reports whether a source is connected and the title that source last sent.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private static String feed(String base) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            items.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Stand-in episode ").append(i).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/audio/episode-").append(i)
                    .append(".wav\" type=\"audio/wav\" length=\"0\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Stand-in Podcast</title><description>Episodes served by the media host</description>"
                + items + "</channel></rss>";
    }

    /** One second of a 16-bit mono 8 kHz sine tone, its pitch picked by the seed. */
    static byte[] tone(int seed) {
        int rate = 8000;
        int samples = rate;
        double frequency = 300 + Math.abs(seed % 600);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + samples * 2);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, rate);
        writeInt(wav, rate * 2);
        writeShort(wav, 2);
        writeShort(wav, 16);
        writeAscii(wav, "data");
        writeInt(wav, samples * 2);
        for (int i = 0; i < samples; i++) {
            writeShort(wav, (int) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
        }
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(UTF8);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
