/*
 * onHandleIntent runs setSound on the worker thread and broadcasts either outcome with the
 * requested type. setSound builds the media store values, then writes the file in an order that
 * depends on the API level. From 29 on, the entry is created or reused first and the file is
 * written through its stream; the entry is removed if the copy fails. Before 29, the file is
 * written first and its path then keys the entry. find and store are shared by both paths, copy
 * reads from an asset or over HTTP, and the resulting entry uri becomes the default sound.
 */
package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Copies a track (an asset of the playlist folder, or a remote file) to shared storage (the public
 * Ringtones, Notifications or Alarms folder), adds it to the media store and makes it the default
 * ringtone, notification sound or alarm sound (RINGTONE_TYPE). Answers with the local broadcast
 * RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
  /**
   * Every extra and action is prefixed with the class name, so they cannot clash with other apps'
   * local broadcasts.
   */
  private static final String PREFIX = "com.dev.app.cheb.azzdin.SetRingtoneService.";
  private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  private static final String ERROR = PREFIX + "ERROR";
  private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    // With no type given, the track becomes the ringtone.
    int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try {
      setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
      result = new Intent(RINGTONE_SET);
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      result = new Intent(ERROR);
      // ERROR_MESSAGE may be null when the exception carries no message.
      result.putExtra(ERROR_MESSAGE, e.getMessage());
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Both outcomes carry the type, so a receiver can tell which sound the answer concerns.
    result.putExtra(RINGTONE_TYPE, type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException {
    String name = fileName(item.uri);
    String directory = directoryFor(type);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
    // Each flag is true only for its own type, so the entry appears in just one system picker.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri sound;
    if (Build.VERSION.SDK_INT >= 29) {
      // From Android 10 on, the media store writes the public directory: the file goes through it.
      String relativePath = directory + "/";
      // Looking up by folder and name lets a repeated request for the same track reuse its entry
      // instead of adding a duplicate.
      sound = find(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
          + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
      sound = store(resolver, table, sound, values);
      try {
        // "wt" truncates any earlier content, so a shorter new file leaves no old bytes behind.
        copy(item, folder, resolver.openOutputStream(sound, "wt"));
      } catch (IOException e) {
        // Removing the entry keeps a half-written or empty sound out of the media store.
        resolver.delete(sound, null, null);
        throw e;
      }
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // The directory is created when missing; a failed mkdirs fails the whole request.
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't create " + dir);
      File file = new File(dir, name);
      try {
        copy(item, folder, new FileOutputStream(file));
      } catch (IOException e) {
        file.delete();
        throw e;
      }
      String path = file.getAbsolutePath();
      values.put(MediaStore.MediaColumns.DATA, path);
      // Before 29, the absolute path identifies the entry, so setting the same file again updates
      // rather than inserts.
      sound = store(resolver, table, find(resolver, table, MediaStore.MediaColumns.DATA + "=?", path), values);
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
  }

  /** The media store entry the selection names, null if there is none. */
  private static Uri find(ContentResolver resolver, Uri table, String selection, String... args) {
    Cursor cursor = resolver.query(table, new String[] {BaseColumns._ID}, selection, args, null);
    if (cursor == null) return null;
    try {
      // Only the first match is used when several entries share the selection.
      return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
    } finally {
      cursor.close();
    }
  }

  /** Updates the entry, or adds one when there is none. */
  private static Uri store(ContentResolver resolver, Uri table, Uri entry, ContentValues values)
      throws IOException {
    if (entry != null) {
      resolver.update(entry, values, null, null);
      return entry;
    }
    entry = resolver.insert(table, values);
    if (entry == null) throw new IOException("the media store refused " + values.get(MediaStore.MediaColumns.TITLE));
    return entry;
  }

  private static String directoryFor(int type) {
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  /** The last path segment of the uri, without query, in safe characters. */
  private static String fileName(String uri) {
    // Example: "a/b/My Song.mp3?x=1" loses "?x=1", keeps "My Song.mp3" after the last slash and
    // becomes "My_Song.mp3". A uri ending in '/' leaves "", so the name becomes "sound".
    String name = uri.replaceFirst("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return name.isEmpty() ? "sound" : name;
  }

  private static String mimeType(String name) {
    // An extension that MimeTypeMap does not know falls back to audio/mpeg.
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
    return type != null ? type : "audio/mpeg";
  }

  private void copy(AudioItem item, String folder, OutputStream to) throws IOException {
    HttpURLConnection http = null;
    // The output stream is closed by try-with-resources on success or failure; the outer finally
    // then disconnects any HTTP connection.
    try (OutputStream out = to) {
      InputStream in;
      if (item.isAsset()) {
        in = getAssets().open(folder + "/" + item.uri);
      } else {
        http = (HttpURLConnection) new URL(item.uri).openConnection();
        // Each of connecting and reading gives up after 15 s with an IOException.
        http.setConnectTimeout(15000);
        http.setReadTimeout(15000);
        int status = http.getResponseCode();
        // Any status other than 200, including a redirect not followed, fails the copy before
        // anything is written.
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " for " + item.uri);
        in = http.getInputStream();
      }
      try (InputStream source = in) {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = source.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      }
    } finally {
      if (http != null) http.disconnect();
    }
  }
}
