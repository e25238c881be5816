/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through in-process LocalBroadcastManager broadcasts: DOWNLOADING, PROGRESS, and then DOWNLOADED,
 * ERROR or CANCELLED, each carrying the caller's original extras. onHandleIntent reads the request
 * extras, records the URI and timestamp in shared fields, and calls downloadFile. downloadFile
 * resolves the target path, holds a Wi-Fi lock and hands a DownloadProgressListener to
 * DownloadManager.download. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which sets the volatile cancelled flags that the listener and onHandleIntent check on the worker
 * thread.
 */
package com.mivorio.dev455392.app990339;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread by onStartCommand or onDestroy and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled; onStartCommand compares an incoming CANCEL
     * against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download, replaced for each request and flagged directly on cancel
     * so that onProgress starts returning true.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Check for incoming commands
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev455392.app990339.FileDownloader.action.CANCEL")) {
                    final String uri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
                    final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev455392.app990339.extra.TIMESTAMP", 0L);
                    // A zero on either side turns off the age check; otherwise a cancel stamped
                    // before the current request is ignored. Example: with a current timestamp of
                    // 200, a cancel stamped 150 gives false, and one stamped 200 or 0 gives true.
                    final boolean notOutdated =
                            cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                    // A CANCEL without a URI stops whatever is running, and an empty URI never
                    // matches; otherwise the URI must equal the one being downloaded and the
                    // cancel must not be outdated.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && notOutdated)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The download reports CANCELLED itself once it has stopped.
                        stopSelf();
                    }
                }
            }
        }
        // The CANCEL intent is still passed on and so gets queued for onHandleIntent, which skips
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The caller's extras are copied first, so the FROM_URI put afterwards replaces any value they
     * carried; every broadcast builder here uses the same order.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        final Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.CANCELLED");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            outgoingIntent.putExtras(originalIntent.getExtras());
        }
        outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        final Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.ERROR");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            outgoingIntent.putExtras(originalIntent.getExtras());
        }
        outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
        outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy has nothing left to do.
        if ("com.mivorio.dev455392.app990339.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in the shared fields before validation, so a CANCEL that arrives during the
        // download can match them.
        fromUri = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app990339.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app990339.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev455392.app990339.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app990339.extra.OVERWRITE", true);

        // Both URI and target path are required; if either is missing, the request ends with an
        // ERROR broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Attempt to download the file
        final File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled request reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result here means downloadFile already broadcast an ERROR, so nothing more is
        // sent.
        if (downloaded != null) {
            // Broadcast the local file path
            String from = fromUri;
            String to = downloaded.getAbsolutePath();
            final Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.DOWNLOADED");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                outgoingIntent.putExtras(intent.getExtras());
            }
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", from);
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(outgoingIntent);
        }
    }

    /**
     * Returns the target after DownloadManager.download returns or when an existing file is kept,
     * and null after an IOException, which it reports as ERROR. The IllegalArgumentException for
     * an unguessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwriteTarget, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File target = new File(toPath);
        // A directory target gets the name URLUtil guesses from the URI; for example, a URI ending
        // in /files/report.pdf with directory /sdcard/Download gives /sdcard/Download/report.pdf.
        if (target.isDirectory()) {
            String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // The target is a directory: append the guessed file name
            target = new File(target, guessedName);
        }

        // With overwrite off, an existing file is returned without any download, and
        // onHandleIntent then reports it as DOWNLOADED.
        if (target.exists() && !overwriteTarget) {
            // Keep the existing file
            return target;
        }

        // Keep Wi-Fi active while downloading
        WifiManager.WifiLock wifiLock = null;
        try {
            Context appContext = getApplicationContext();
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Oops! Cannot take a wifi lock.
                    ex.printStackTrace();
                }
            }
            // Before we go, let interested parties know that a file is being downloaded
            final String statusPath = target.getAbsolutePath();
            final Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.DOWNLOADING");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                outgoingIntent.putExtras(originalIntent.getExtras());
            }
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.TO_PATH", statusPath);
            broadcastManager.sendBroadcast(outgoingIntent);

            // Initialize the progress listener
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

            // Ok, we can finally try to download the file now
            DownloadManager.download(fromUri, target, acceptHeader, unacceptableMimeTypes, progressListener);
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on both success and IOException; isHeld skips the release when acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Turns DownloadManager's progress callbacks into PROGRESS broadcasts and hands the
     * per-download cancel flag back to it.
     */
    final class DownloadProgressListener implements DownloadManager.ProgressCallback {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 or an unset total of 0 gives 2,097,152. The
            // double-to-int cast saturates at Integer.MAX_VALUE.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned to the
            // caller.
            return cancelled;
        }

        private void broadcastProgress(final String fromUri, long progressBytes, long totalBytes, final Intent originalIntent) {
            final Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.mivorio.dev455392.app990339.FileDownloader.broadcast.PROGRESS");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                outgoingIntent.putExtras(originalIntent.getExtras());
            }
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.FROM_URI", fromUri);
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.PROGRESS_BYTES", progressBytes);
            outgoingIntent.putExtra("com.mivorio.dev455392.app990339.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(outgoingIntent);
        }
    }
}
