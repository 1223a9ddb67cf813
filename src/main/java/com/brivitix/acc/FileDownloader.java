/*
 * Runs HTTP downloads requested by intents on one background thread, in arrival order, writing
 * each into a temporary file that is renamed onto the target only once complete. Cancellation goes
 * through a shared set of source URIs: a CANCEL request adds one, and the worker checks the set
 * before starting and before writing each chunk. Every outcome is a local broadcast built by
 * result, so receivers match it to its request through the copied extras.
 */
package com.brivitix.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, through a temporary file.
 * Each step is sent as a local broadcast that carries the request's extras: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String BROADCAST = "com.brivitix.acc.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brivitix.acc.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keys of downloads to stop; the main thread adds them and the worker removes them, so the set
     * is a concurrent one.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.brivitix.acc.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(key);
        } else {
            // A new request clears any earlier cancel of the same URI, so a stale cancel does not
            // stop it.
            cancelled.remove(key);
            executor.execute(() -> {
                download(intent);
                // stopSelf with this start id stops the service only if no later request has
                // started it since, so queued downloads keep it running.
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued downloads without running them and interrupts the running one.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String key = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        // A download cancelled while still queued ends here, before any connection or DOWNLOADING
        // broadcast.
        if (cancelled.remove(key)) {
            send(request, "CANCELLED");
            return;
        }
        send(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // String.valueOf turns a missing content type into "null"; parameters are cut off, so
            // "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, passed on as it is in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always report progress; later reports come at
            // most once every 500 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a cancel takes effect within one 8192-byte
                    // chunk and leaves no partial file.
                    if (cancelled.remove(key)) {
                        temp.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(result(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The target only ever appears complete; on failure the catch below deletes the
            // temporary file.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            temp.delete();
            broadcastManager.sendBroadcast(result(request, "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The copied extras carry FROM_URI, TO_PATH and any others the request had.
     */
    private static Intent result(Intent request, String broadcast) {
        return new Intent(BROADCAST + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent request, String broadcast) {
        broadcastManager.sendBroadcast(result(request, broadcast));
    }
}
