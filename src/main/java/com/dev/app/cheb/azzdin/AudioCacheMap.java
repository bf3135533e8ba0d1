package com.dev.app.cheb.azzdin;

import android.app.Application;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The audio cache: a CacheItem per remote uri. Thread-safe (the service works on it from the main thread,
 * the workers and the screens' sync tasks from theirs); every change is reported to statusListener,
 * outside the lock, which is how the service knows there is something to save. A missing entry reads
 * as CacheItem.empty() and is created by the first change. Stored by write() as a versioned
 * DataOutputStream: count, then uri, path, state name, downloaded, progress, timestamp per entry.
 */
public class AudioCacheMap {
  /*
   * Told of a file the map deleted itself. The map deletes none at present; the service keeps it set.
   */
  public interface DeleteResultListener {
    void onDeleteResult(String uri, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);
  private static final int VERSION = 1;

  volatile DeleteResultListener deleteListener;
  volatile StatusListener statusListener;
  private final Map<String, CacheItem> items = new HashMap<>();
  private final Object writeLock = new Object();

  public AudioCacheMap(DeleteResultListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized boolean isCached(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.downloaded && item.path != null && item.path.length() > 0;
  }

  public synchronized CacheItem.CacheState getState(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /*
   * The key is an entry's uri, or a path a screen read off an entry: an absolute path is itself, a bare
   * file name is taken in cacheDirectory(). Anything else is "".
   */
  public String getPath(String key) {
    synchronized (this) {
      CacheItem item = items.get(key);
      if (item != null) {
        return item.path;
      }
    }
    if (key == null || key.length() == 0) {
      return "";
    }
    if (key.startsWith(File.separator)) {
      return key;
    }
    return key.indexOf('/') < 0 ? new File(cacheDirectory(), key).getPath() : "";
  }

  public void setPath(String uri, String path) {
    synchronized (this) {
      change(uri).path = path;
    }
    changed(uri);
  }

  public void setState(String uri, CacheItem.CacheState state) {
    synchronized (this) {
      change(uri).state = state;
    }
    changed(uri);
  }

  public void setProgress(String uri, int progress) {
    synchronized (this) {
      change(uri).progress = progress;
    }
    changed(uri);
  }

  public void setDownloaded(String uri, boolean downloaded) {
    synchronized (this) {
      change(uri).downloaded = downloaded;
    }
    changed(uri);
  }

  /*
   * A new file in cacheDirectory() named after the uri's last segment (other characters than letters,
   * digits, '.', '-' and '_' become '_'), numbered when a file or an entry has the name already.
   */
  public synchronized String createPath(String uri) {
    String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
    name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
    if (name.length() == 0 || name.startsWith(".")) {
      name = "track" + name;
    }
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    String directory = cacheDirectory();
    File file = new File(directory, name);
    for (int i = 1; file.exists() || isUsed(file.getPath()); i++) {
      file = new File(directory, base + "-" + i + extension);
    }
    return file.getPath();
  }

  private boolean isUsed(String path) {
    for (CacheItem item : items.values()) {
      if (path.equals(item.path)) {
        return true;
      }
    }
    return false;
  }

  /*
   * Downloads go to "audio" in the app's files folder. The map has no Context of its own: it takes the
   * application the process runs.
   */
  public String cacheDirectory() {
    try {
      Application application = (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      return new File(application.getFilesDir(), "audio").getPath();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /*
   * Takes each of other's entries that this map lacks or holds no newer (the entries gathered in memory
   * while a file loaded win over the loaded ones).
   */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> theirs = other.snapshot();
    List<String> taken = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
        CacheItem mine = items.get(entry.getKey());
        if (mine == null || entry.getValue().timestamp >= mine.timestamp) {
          items.put(entry.getKey(), entry.getValue());
          taken.add(entry.getKey());
        }
      }
    }
    for (String uri : taken) {
      changed(uri);
    }
  }

  static AudioCacheMap read(File file) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      if (in.readInt() != VERSION) {
        throw new IOException("Unknown cache file version: " + file);
      }
      for (int count = in.readInt(); count > 0; count--) {
        String uri = in.readUTF();
        CacheItem item = new CacheItem();
        item.path = in.readUTF();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.downloaded = in.readBoolean();
        item.progress = in.readInt();
        item.timestamp = in.readLong();
        map.items.put(uri, item);
      }
    } catch (IllegalArgumentException e) {
      throw new IOException("Unknown cache state in " + file, e);
    } finally {
      in.close();
    }
    return map;
  }

  /*
   * Writes the file directly. The saver and the updater may write one map at once: the writes take turns,
   * each with the entries as they are when its turn comes, so the last file written is the newest.
   */
  void write(File file) throws IOException {
    synchronized (writeLock) {
      Map<String, CacheItem> entries = snapshot();
      entries.remove(null);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      try {
        out.writeInt(VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
          CacheItem item = entry.getValue();
          out.writeUTF(entry.getKey());
          out.writeUTF(item.path != null ? item.path : "");
          out.writeUTF(item.state.name());
          out.writeBoolean(item.downloaded);
          out.writeInt(item.progress);
          out.writeLong(item.timestamp);
        }
      } finally {
        out.close();
      }
    }
  }

  private synchronized Map<String, CacheItem> snapshot() {
    Map<String, CacheItem> copy = new HashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  private CacheItem change(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    item.timestamp = System.currentTimeMillis();
    return item;
  }

  private void changed(String uri) {
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(uri, getState(uri));
    }
  }
}
