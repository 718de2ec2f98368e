/*
 * Downloads files as a started service. Start intents queue work on a single worker thread, and a
 * CANCEL intent marks a queued or running uri. The worker polls for that mark before starting and
 * between chunks. The two uri sets are shared between threads under the pendingUris lock. The
 * activeDownloads count stays on the main thread, with finished downloads posted back there. That
 * count decides when stopSelf runs, and lastStartId keeps the stop from ending a start request
 * that is still outstanding.
 */
package com.zenbetro.jibrilwahab;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time in the order they arrive, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries all the extras
 * of its request. The service stops itself once no download is left.
 */
public class FileDownloader extends Service {
    private final static String ACTION_CANCEL = "com.zenbetro.jibrilwahab.FileDownloader.action.CANCEL";
    /**
     * The report name is appended: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private final static String BROADCAST_PREFIX = "com.zenbetro.jibrilwahab.FileDownloader.broadcast.";
    private final static String EXTRA_FROM_URI = "com.zenbetro.jibrilwahab.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.zenbetro.jibrilwahab.extra.TO_PATH";
    /**
     * Optional; without it no Accept header is set on the request.
     */
    private final static String EXTRA_ACCEPT_HEADER = "com.zenbetro.jibrilwahab.extra.ACCEPT_HEADER";
    /**
     * Defaults to false, so an existing file at TO_PATH counts as done.
     */
    private final static String EXTRA_OVERWRITE = "com.zenbetro.jibrilwahab.extra.OVERWRITE";
    /**
     * Compared against the response type after getMimeType strips parameters and lowercases it.
     */
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenbetro.jibrilwahab.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_PROGRESS_BYTES = "com.zenbetro.jibrilwahab.extra.PROGRESS_BYTES";
    /**
     * -1 when the server gives no length.
     */
    private final static String EXTRA_TOTAL_BYTES = "com.zenbetro.jibrilwahab.extra.TOTAL_BYTES";
    private final static String EXTRA_ERROR_MESSAGE = "com.zenbetro.jibrilwahab.extra.ERROR_MESSAGE";

    /**
     * Applied both to connecting and to each read of the body.
     */
    private final static int TIMEOUT_MILLIS = 30 * 1000;
    /**
     * PROGRESS is sent at most this often for one download.
     */
    private final static long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * One thread, so downloads run strictly one after another in arrival order.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcaster;

    /**
     * Uris queued or downloading. A cancel marks only one of these, and the mark goes with it when
     * its download ends. Both sets are guarded by pendingUris.
     */
    private final Set<String> pendingUris = new HashSet<>();
    private final Set<String> cancelledUris = new HashSet<>();

    // main thread only
    private int activeDownloads;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download; requests still queued never run and get no report.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Recorded for every request, so a stop after an earlier download cannot end the service
        // while a later request is outstanding.
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here, on the main thread, so it reaches the download that is
            // running on the worker thread rather than waiting behind it.
            synchronized (pendingUris) {
                if (pendingUris.contains(fromUri)) {
                    // A cancel for a uri that is neither queued nor downloading is ignored.
                    cancelledUris.add(fromUri);
                }
            }
        } else {
            synchronized (pendingUris) {
                pendingUris.add(fromUri);
            }
            // Counted on the main thread before the task is queued, so the check below sees it.
            activeDownloads++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    synchronized (pendingUris) {
                        // Both marks are removed after the download, so a later request for the
                        // same uri starts uncancelled.
                        pendingUris.remove(fromUri);
                        cancelledUris.remove(fromUri);
                    }
                    // Posted to the main thread because activeDownloads is only touched there.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activeDownloads--;
                            // stops only if no start request came after lastStartId
                            if (activeDownloads == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        // Example: a CANCEL arriving while nothing is downloading finds the count at 0 and stops
        // the service straight away.
        if (activeDownloads == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String fromUri) {
        synchronized (pendingUris) {
            return cancelledUris.contains(fromUri);
        }
    }

    /**
     * Runs on the worker thread. The data goes to TO_PATH + ".part", which is renamed to TO_PATH
     * once complete, so a file at TO_PATH is always a whole download.
     */
    private void download(Intent request) {
        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(fromUri)) {
            // cancelled while it was queued
            broadcast("CANCELLED", request);
            return;
        }
        // Without OVERWRITE, a file already at TO_PATH is kept and counts as the download.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        // Sent only once the request is neither cancelled nor satisfied by an existing file.
        broadcast("DOWNLOADING", request);

        // The part file sits next to TO_PATH, so renaming it does not move data to another
        // directory.
        final File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The request is sent here, and any status other than 200 is reported as an error with
            // no file written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = getMimeType(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // An empty type, returned when the server sent none, is rejected only if the list
            // holds "".
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                broadcastError(request, "Content-Type " + mimeType);
                return;
            }

            // -1 when the server gives no length
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // the first chunk is always reported, however long the device has been up
            long lastProgressTime = -PROGRESS_INTERVAL_MILLIS;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked per 8 KiB chunk, so a cancel takes effect after the current read
                    // returns.
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // Example: the first chunk at uptime 10 gives 10 - (-500) = 510, which reaches
                    // the 500 ms interval, so it is reported.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcaster.sendBroadcast(createBroadcast("PROGRESS", request)
                                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no part file and nothing at TO_PATH.
                partFile.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // only with OVERWRITE is there an old file to replace
            file.delete();
            // If the rename fails, the part file is removed and the download is reported as an
            // error.
            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(request, "Unable to write " + file.getPath());
                return;
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            // Any network or file error leaves no part file behind.
            partFile.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early HTTP and content-type errors.
                connection.disconnect();
            }
        }
    }

    /**
     * The type without parameters, so "text/html; charset=UTF-8" gives "text/html".
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Example: "AUDIO/MPEG; q=1" has its semicolon at 10, so "AUDIO/MPEG" is kept and
        // lowercased to "audio/mpeg".
        int end = contentType.indexOf(';');
        if (end < 0) {
            end = contentType.length();
        }
        return contentType.substring(0, end).trim().toLowerCase(Locale.US);
    }

    /**
     * The request's extras are all copied, so receivers get FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP back.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcaster.sendBroadcast(createBroadcast(name, request));
    }

    private void broadcastError(Intent request, String message) {
        // The message is either "HTTP" with the status code and message, "Content-Type" with the
        // rejected type, a write failure, or the exception's text.
        broadcaster.sendBroadcast(createBroadcast("ERROR", request)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
