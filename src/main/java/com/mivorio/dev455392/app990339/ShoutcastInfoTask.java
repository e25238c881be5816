package com.mivorio.dev455392.app990339;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up a live stream's status on its Shoutcast server: the status line of the server's
 * /7.html page, "current,status,peak,max,unique,bitrate,songtitle" inside &lt;body&gt;.
 * On failure the listener gets the stream URL and a code: one of those below, or the HTTP
 * response code of the status page. BAD_URL and NO_STATUS_LINE will fail again for that URL.
 */
final class ShoutcastInfoTask extends AsyncLoader<String, ShoutcastInfo> {
    /** The URL is no http(s) URL. */
    static final int BAD_URL = -1;
    /** The server could not be reached or the page not read. */
    static final int NO_CONNECTION = -2;
    /** The server answered without a status line: it is no Shoutcast server. */
    static final int NO_STATUS_LINE = -3;

    private final AudioItemListener listener;
    private String url;
    private int errorCode;

    ShoutcastInfoTask(AudioItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                errorCode = BAD_URL;
                return null;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            // Shoutcast servers give the status page to browsers only
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int responseCode = http.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorCode = responseCode;
                    return null;
                }
                ShoutcastInfo info = parse(read(http.getInputStream()));
                if (info == null) {
                    errorCode = NO_STATUS_LINE;
                }
                return info;
            } finally {
                http.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = BAD_URL;
        } catch (IOException e) {
            errorCode = NO_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onShoutcastInfo(info);
        } else {
            listener.onError(url, errorCode);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            page.write(buffer, 0, n);
        }
        in.close();
        return page.toString("UTF-8");
    }

    /** The status line of the page, or null when it has none. The song title may hold commas. */
    private static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
