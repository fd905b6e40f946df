package com.daltavik.gematakbiridulfitrioffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per start intent, one after another on a worker thread. The CANCEL action
 * stops the download of its FROM_URI, running or waiting. Every broadcast carries the extras of
 * the download's start intent (or of the cancel intent for a key that is not downloading).
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.daltavik.gematakbiridulfitrioffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** Bytes between two PROGRESS broadcasts. */
    private static final long PROGRESS_STEP = 100 * 1024;

    private HandlerThread thread;
    private Handler handler;
    /** Keys asked to cancel; the download of the key, or the cancel's own turn, takes them out. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("FileDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Each start takes its turn on the worker thread and then calls stopSelf(startId), so the
     * service stops after its last start. A cancel marks the key at once, so a running download
     * sees it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                } else if (cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI))) {
                    // Nothing was downloading it.
                    broadcast("CANCELLED", intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    private void download(Intent request) {
        String from = request.getStringExtra(EXTRA_FROM_URI);
        if (cancelled.remove(from)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_http_error, code));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, getString(R.string.download_unacceptable_type, type));
                return;
            }
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelled.contains(from)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            broadcast("PROGRESS", new Intent(request)
                                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel that came after the last read still counts, so that its own turn finds
            // nothing to report after DOWNLOADED.
            if (cancelled.remove(from)) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                part.delete();
                broadcastError(request, getString(R.string.download_failed));
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(request, e.getMessage() != null ? e.getMessage() : getString(R.string.download_failed));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Sends FileDownloader.broadcast.NAME with all the extras of source.
     */
    private void broadcast(String name, Intent source) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(source);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
