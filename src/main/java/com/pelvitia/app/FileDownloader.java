/*
 * Works as an IntentService, so onStartCommand runs on the main thread and records cancel times
 * into a shared concurrent map. onHandleIntent runs on the service's worker thread and consults
 * that map through isCancelled before connecting, after each buffer read and after the copy.
 * Cancel intents still go through the queue but are dropped when they reach onHandleIntent. Each
 * outcome is sent as a local broadcast whose action is the BROADCAST prefix plus the outcome name;
 * PROGRESS adds byte counts and ERROR adds a message.
 */
package com.pelvitia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a ".part" file that is renamed
 * when the download is complete. It answers DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each with the extras of the request. A CANCEL intent for an address cancels the
 * downloads of it that were asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.example.app.extra.TIMESTAMP";
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Holds one cancel time per address, and a later cancel replaces the earlier time for the same
     * address.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that is running, so it is not queued behind it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the time it arrives.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any cancel for its address stops it; a
        // request stamped 1000 is cancelled by a cancel at 1500, but one stamped 2000 is not.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null intent or a queued cancel has nothing to download.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        // An existing target without OVERWRITE is reported as done without connecting.
        if (target.exists() && !request.getBooleanExtra("com.example.app.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or 404, is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_error_http, code));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Refused types are matched as prefixes of the lower-cased content type, so "text/"
            // refuses "Text/HTML; charset=utf-8"; entries must be lower case to match.
            for (int i = 0; refused != null && contentType != null && i < refused.size(); i++) {
                if (contentType.toLowerCase().startsWith(refused.get(i))) {
                    broadcastError(request, getString(R.string.download_error_mime, contentType));
                    return;
                }
            }
            // The length is -1 when unknown; done never equals it then, so progress is reported
            // only every 64 KiB.
            long total = connection.getContentLengthLong();
            long done = 0;
            // With full 8192-byte reads, PROGRESS goes out at 65536 and 131072 bytes, and at
            // 100000 when that is the total.
            long reported = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Breaking leaves a partial file that the check after the loop deletes.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
                        reported = done;
                        broadcast("PROGRESS", new Intent(request).putExtra("com.example.app.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // This is checked again here, so a cancel that arrives during the last read also
            // discards the part file.
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                // This is caught below, which deletes the part file and broadcasts ERROR.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // A failed transfer leaves no part file, and it does not touch an existing target.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            // This runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        // The copy keeps the message out of the request intent.
        broadcast("ERROR", new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
