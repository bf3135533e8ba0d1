package com.dev.app.cheb.azzdin;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Downloads FROM_URI to TO_PATH, one request at a time: an HTTP GET with ACCEPT_HEADER, redirects followed
 * (HttpURLConnection: not between http and https); a Content-Type in UNACCEPTABLE_MIME_TYPES or a status
 * other than 200 is an ERROR. The body goes to TO_PATH, which is deleted when the download is cancelled
 * or fails after it was opened.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; at most twice a second and at the end),
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with all the extras of the request. The action
 * CANCEL (FROM_URI, TIMESTAMP) drops the downloads of that uri asked for at or before TIMESTAMP, running
 * or queued.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.dev.app.cheb.azzdin.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.dev.app.cheb.azzdin.FileDownloader.broadcast.";
  private static final String EXTRA = "com.dev.app.cheb.azzdin.extra.";

  // uri -> TIMESTAMP of its last cancel
  private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Here on the main thread, as the download runs on the worker thread; onHandleIntent skips it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private static boolean isCancelled(String uri, long timestamp) {
    Long cancelled = cancels.get(uri);
    return cancelled != null && timestamp <= cancelled;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
    if (isCancelled(uri, timestamp)) {
      broadcast("CANCELLED", intent, null);
      return;
    }
    broadcast("DOWNLOADING", intent, null);
    File target = new File(toPath);
    File written = null;
    String result = "DOWNLOADED";
    String message = null;
    HttpURLConnection connection = null;
    try {
      if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
        throw new IOException(toPath + " exists");
      }
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setInstanceFollowRedirects(true);
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " " + uri);
      }
      String type = connection.getContentType();
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Refused " + type + " from " + uri);
      }
      long total = Math.max(connection.getContentLength(), 0);
      long done = 0;
      long reported = System.currentTimeMillis();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(written = target);
      try {
        byte[] buffer = new byte[16384];
        for (int count; (count = in.read(buffer)) >= 0; ) {
          if (isCancelled(uri, timestamp)) {
            result = "CANCELLED";
            break;
          }
          out.write(buffer, 0, count);
          done += count;
          if (System.currentTimeMillis() - reported >= 500) {
            reported = System.currentTimeMillis();
            progress(intent, done, total);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (result.equals("DOWNLOADED")) {
        progress(intent, done, Math.max(total, done));
      }
    } catch (IOException e) {
      result = "ERROR";
      message = e.getMessage() != null ? e.getMessage() : e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      if (written != null && !result.equals("DOWNLOADED")) {
        written.delete();
      }
    }
    broadcast(result, intent, message);
  }

  private void progress(Intent request, long done, long total) {
    Intent broadcast = new Intent(BROADCAST + "PROGRESS");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(request);
    broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
    broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private void broadcast(String result, Intent request, String message) {
    Intent broadcast = new Intent(BROADCAST + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(request);
    if (message != null) {
      broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
