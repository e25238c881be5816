package com.mivorio.dev455392.app990339;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The app's HTTP download to a file (not android.app.DownloadManager).
 */
public final class DownloadManager {
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * Called after each chunk and after the last bytes; true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadManager() {
    }

    /**
     * Downloads uri into target, asking for acceptHeader (when given) and refusing a reply whose
     * MIME type is one of unacceptableMimeTypes. The callback gets the total (-1 when the server
     * gives none) before the first byte. A download that fails or is stopped leaves no file.
     */
    public static void download(String uri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(uri + ": unacceptable type " + mimeType);
            }
            callback.setTotalBytes(connection.getContentLength());
            long chunkSize = callback.getChunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                boolean stopped = false;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (done - reported >= chunkSize) {
                        reported = done;
                        stopped = callback.onProgress(done);
                    }
                }
                if (!stopped && done > reported) {
                    stopped = callback.onProgress(done);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
