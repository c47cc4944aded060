/*
 * Downloads one URL per request, one request at a time on the IntentService worker thread, and
 * reports each stage as a local broadcast carrying the request's own extras. A CANCEL is recorded
 * in cancelTimes by onStartCommand on the main thread, and the download loop checks that map
 * between chunks. Bytes go to TO_PATH + ".part", which is renamed to TO_PATH only after the last
 * byte has arrived.
 */
package com.valtavel.riad.asalehen;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".part", renamed when complete), one request
 * at a time, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR locally with
 * the request's extras. Action CANCEL with FROM_URI stops the download of that URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.asalehen.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.asalehen.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix plus a name such as "FROM_URI" or "TIMESTAMP", so senders and
     * receivers must use the same prefix.
     */
    private static final String EXTRA = "com.example.asalehen.extra.";

    /**
     * Time of the latest CANCEL per URI. A download of that URI requested (TIMESTAMP) no later is
     * cancelled. Written in onStartCommand on the main thread, read by the download loop.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here: onHandleIntent would only see the CANCEL after the running download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now, so it stops every request of this
                // URI issued up to this moment: a request stamped 1000 and cancelled at 1200
                // stops, while one stamped 1500 still runs.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Ties count as cancelled, so a cancel at 1200 stops a request stamped 1200. A request
        // without TIMESTAMP reads 0, so any recorded cancel of its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(path);
        File temp = new File(path + ".part");
        // This is checked before the existence test, so a cancelled request reports CANCELLED even
        // when the file is already there.
        if (isCancelled(uri, timestamp)) {
            broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        // An existing target counts as complete and no connection is opened, since this service
        // writes it only by renaming a finished .part file.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcaster.sendBroadcast(result(intent, "DOWNLOADED"));
            return;
        }
        broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Error statuses become an IOException, so the catch below deletes the temp file and
            // sends ERROR.
            if (code >= 400) {
                throw new IOException(getString(R.string.download_error_http, code, uri));
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing type becomes "" and is refused only if the list holds "".
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.download_error_type, type, uri));
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The check runs after each read and before the write, so a cancel takes
                    // effect within one 8192-byte chunk.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress is limited to one broadcast per 500 ms. Because lastProgress starts
                    // at 0, the first chunk normally reports at once.
                    if (SystemClock.uptimeMillis() - lastProgress >= 500) {
                        lastProgress = SystemClock.uptimeMillis();
                        broadcaster.sendBroadcast(result(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is discarded; the return still runs the outer finally, which
                // disconnects.
                temp.delete();
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
                return;
            }
            // Removing the old target first keeps the rename from depending on how renameTo treats
            // an existing destination, which varies by platform.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException(getString(R.string.download_error_rename, path));
            }
            broadcaster.sendBroadcast(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            temp.delete();
            // Some IOExceptions carry no message; toString then gives at least the exception
            // class.
            String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            broadcaster.sendBroadcast(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
