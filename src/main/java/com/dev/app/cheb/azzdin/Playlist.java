/*
 * Holds a screen's tracks and a current index, and derives the play order on demand. That order is
 * either sequential indices or a cached shuffled order, which is redrawn when it is missing or
 * when the track count changes; advance and previous walk it and apply the repeat mode.
 * PlaylistExpander builds a Playlist from resource arrays or from fetched M3U lists.
 * PlaylistLoader writes a Playlist to a private JSON file and reads it back. Both nested classes
 * track a state in which CANCELLED, once set, is never overwritten. Metadata moves between objects
 * by reflection over the METADATA names, which must match public String fields on Playlist and
 * PlaylistExpander.
 */
package com.dev.app.cheb.azzdin;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*
 * A screen's list of tracks, its current track, its play order and its shuffle and repeat modes.
 */
public class Playlist {
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum LoadMode { AUTOMATIC }

  /* MANUAL: the user asked for the next track; COMPLETED: the current track has played to its end. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /**
   * Identity used by matches(); a null id matches nothing.
   */
  public String id;
  public String folder;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

  // Metadata the playlist managers carry over when they expand a playlist.
  public String title, name, author, description, info, location, artwork;
  public String category, genre, language, version, format, type, path;

  /**
   * Filled by PlaylistExpander.build and PlaylistLoader.getPlaylist.
   */
  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; setCurrentIndex does not range-check it, so readers go through
   * isValidIndex.
   */
  private int currentIndex = -1;
  // The shuffled play order (item indices); null plays the items in list order.
  private int[] order;

  /**
   * Used both as reflected public field names and as JSON keys; a name without a matching public
   * field makes getMetadata or setMetadata throw IllegalStateException.
   */
  private static final String[] METADATA = { "title", "name", "author", "description", "info", "location",
      "artwork", "category", "genre", "language", "version", "format", "type", "path" };

  /**
   * True when a track type of the resource lists is a remote list that must be expanded.
   */
  public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(trackTypesRes);
    String[] files = resources.getStringArray(trackFilesRes);
    // Only pairs present in both arrays are checked, so extra entries in the longer array are
    // ignored; files is read only for its length.
    for (int i = 0; i < Math.min(types.length, files.length); i++) {
      if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  public static void ensureInitialized() {
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public boolean isValidIndex(int index) {
    return (index >= 0) && (index < items.size());
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * An out-of-range index makes getCurrentItem return null, and advance and previous then treat
   * the track as not in the play order.
   */
  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public String getUri(int index) {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // Compares with AudioItem.isSameAs rather than equals; the first match wins.
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // A null uri never matches, not even an item whose uri is also null.
      if ((uri != null) && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track in play order. At the end of the list ALL_TRACKS starts again from the first
   * track; OFF stays put and returns false. A COMPLETED track under ONE_TRACK stays current.
   */
  public boolean advance(AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // Only a COMPLETED track is held under ONE_TRACK; it returns true with currentIndex unchanged,
    // while a MANUAL advance moves on as under OFF.
    if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
      return true;
    }
    int[] playOrder = playOrder();
    // When the current index is not in the order, position is -1, so position + 1 is 0 and the
    // first track in play order becomes current. With 3 sequential items and current 2, OFF
    // returns false and stays at 2, while ALL_TRACKS goes to 0.
    int position = positionOf(playOrder, currentIndex);
    if (position + 1 < playOrder.length) {
      currentIndex = playOrder[position + 1];
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = playOrder[0];
    } else {
      return false;
    }
    return true;
  }

  /**
   * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last track.
   */
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    int[] playOrder = playOrder();
    int position = positionOf(playOrder, currentIndex);
    if (position > 0) {
      currentIndex = playOrder[position - 1];
    } else if (position < 0) {
      // With no current track in the order, previous goes to the first track in play order, not
      // the last.
      currentIndex = playOrder[0];
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      // At position 0 only ALL_TRACKS wraps to the last track; OFF and ONE_TRACK return false and
      // keep the index.
      currentIndex = playOrder[playOrder.length - 1];
    } else {
      return false;
    }
    return true;
  }

  /**
   * Draws a new random play order that starts with the current track.
   */
  public void shuffle() {
    // The current track is left out of the pool and put back at the front, so play-order position
    // 0 is the current track. With 4 items and current 2 the order is 2 followed by 0, 1 and 3 in
    // random order; with no valid current index all items are shuffled.
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        indices.add(i);
      }
    }
    Collections.shuffle(indices);
    if (isValidIndex(currentIndex)) {
      indices.add(0, currentIndex);
    }
    order = new int[indices.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = indices.get(i);
    }
  }

  /**
   * Compares ids only, not contents, so two playlists with null ids never match.
   */
  public boolean matches(Playlist other) {
    return (other != null) && (id != null) && id.equals(other.id);
  }

  public boolean sameAs(Object other) {
    // Reference identity only.
    return this == other;
  }

  public boolean hasSameOrder(Playlist other) {
    // playOrder may draw a new shuffle on either playlist as a side effect of this comparison.
    return (other != null) && Arrays.equals(playOrder(), other.playOrder());
  }

  private int[] playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // The cached order is redrawn only when it is absent or its length differs from the item
      // count, so an edit that keeps the length keeps the old order.
      if ((order == null) || (order.length != items.size())) {
        shuffle();
      }
      return order;
    }
    // SEQUENTIAL builds a fresh identity array on each call and leaves any cached shuffle
    // untouched for a later switch back.
    int[] sequence = new int[items.size()];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = i;
    }
    return sequence;
  }

  /**
   * Linear scan; returns -1 when the index is not in the order.
   */
  private static int positionOf(int[] playOrder, int index) {
    for (int i = 0; i < playOrder.length; i++) {
      if (playOrder[i] == index) {
        return i;
      }
    }
    return -1;
  }

  // Copies the metadata fields (same names on Playlist and PlaylistExpander) from one object to another.
  private static void copyMetadata(Object from, Object to) {
    for (String key : METADATA) {
      // Null values are copied too, so a field unset on the source clears the same field on the
      // target.
      setMetadata(to, key, getMetadata(from, key));
    }
  }

  private static String getMetadata(Object owner, String key) {
    try {
      // getField finds only public fields, inherited ones included, and the cast expects each one
      // to be a String.
      return (String) owner.getClass().getField(key).get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void setMetadata(Object owner, String key, String value) {
    try {
      owner.getClass().getField(key).set(owner, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /*
   * Reads and writes a playlist as a JSON file in the app's private files, with the time it was saved.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Volatile so a CANCELLED written by another thread is seen inside the read loop; begin and
     * end are synchronized so they never overwrite CANCELLED.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /**
     * Save time in milliseconds, set by save and by a load that got as far as reading it.
     */
    public long timestamp;
    private final Playlist playlist;
    /**
     * Parsed file kept from load for getPlaylist; null until a load has parsed one.
     */
    private JSONObject json;

    public PlaylistLoader() {
      this(null);
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the file and its save time. FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName) throws IOException {
      // An already cancelled loader returns without reading and without throwing. Otherwise the
      // state returns to RUNNING even after FINISHED or FAILED, so a loader can be run again.
      if (!begin()) {
        return;
      }
      try (InputStream in = context.openFileInput(fileName)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          if (isCancelled()) {
            // A cancel during the read returns with state CANCELLED and json not replaced.
            return;
          }
          bytes.write(buffer, 0, count);
        }
        json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A file without a numeric timestamp raises JSONException, which is reported as an
        // IOException with state FAILED.
        timestamp = json.getLong("timestamp");
        end(LoaderState.FINISHED);
      } catch (JSONException e) {
        end(LoaderState.FAILED);
        throw new IOException("Not a playlist file: " + fileName, e);
      } catch (IOException e) {
        end(LoaderState.FAILED);
        throw e;
      }
    }

    /**
     * The playlist that load() read; null if it read nothing.
     */
    public Playlist getPlaylist(Context context) throws IOException {
      // Track parsing happens here rather than in load, so malformed tracks only fail at this
      // call.
      if (json == null) {
        return null;
      }
      try {
        Playlist result = new Playlist();
        result.id = json.optString("id", null);
        result.folder = json.optString("folder", null);
        // valueOf needs the exact enum name that save wrote; an unknown name throws
        // IllegalArgumentException, which is rethrown as IOException.
        result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Restored without a range check against the track count.
        result.currentIndex = json.optInt("currentIndex", -1);
        for (String key : METADATA) {
          setMetadata(result, key, json.optString(key, null));
        }
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          // Each track needs a uri and a type; the other track fields are optional and become null
          // when absent.
          AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
              track.optString("description", null), AudioItem.TrackType.parse(track.getString("type")));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          result.items.add(item);
        }
        return result;
      } catch (JSONException | IllegalArgumentException e) {
        throw new IOException("Not a playlist file", e);
      }
    }

    /**
     * Writes the playlist given to the constructor, stamped with the current time.
     */
    public void save(Context context, String fileName) throws IOException {
      if (!begin()) {
        return;
      }
      try {
        JSONObject out = new JSONObject();
        // Taken before writing, so the timestamp changes even if the write then fails.
        timestamp = System.currentTimeMillis();
        out.put("timestamp", timestamp);
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // file; optString(key, null) reads them back as null.
        out.put("id", playlist.id);
        out.put("folder", playlist.folder);
        out.put("shuffleMode", playlist.shuffleMode.name());
        out.put("repeatMode", playlist.repeatMode.name());
        out.put("currentIndex", playlist.currentIndex);
        for (String key : METADATA) {
          out.put(key, getMetadata(playlist, key));
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          JSONObject track = new JSONObject();
          track.put("uri", item.uri);
          track.put("type", item.trackType.name().toLowerCase());
          track.put("title", item.title);
          track.put("description", item.description);
          track.put("artist", item.artist);
          track.put("album", item.album);
          track.put("year", item.year);
          tracks.put(track);
        }
        out.put("tracks", tracks);
        // MODE_PRIVATE replaces any existing file with the same name.
        try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          stream.write(out.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        end(LoaderState.FINISHED);
      } catch (JSONException e) {
        end(LoaderState.FAILED);
        throw new IOException("Cannot write playlist " + fileName, e);
      } catch (IOException e) {
        end(LoaderState.FAILED);
        throw e;
      }
    }

    private synchronized boolean begin() {
      if (state == LoaderState.CANCELLED) {
        return false;
      }
      state = LoaderState.RUNNING;
      return true;
    }

    /**
     * A cancel that arrives during the work wins over the FINISHED or FAILED it would otherwise
     * record.
     */
    private synchronized void end(LoaderState result) {
      if (state != LoaderState.CANCELLED) {
        state = result;
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean isFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }
  }

  /*
   * Builds a playlist from a screen's four parallel track arrays. Activities build one from the array
   * resources; the managers expand one, fetching each `playlist` entry's remote M3U list.
   */
  public static class PlaylistExpander {
    private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    public String id;
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String title, name, author, description, info, location, artwork;
    public String category, genre, language, version, format, type, path;

    private final List<AudioItem> items = new ArrayList<>();
    private volatile State state = State.PENDING;
    /**
     * Holds the live request so that cancel, on another thread, can disconnect it and unblock a
     * pending read.
     */
    private volatile HttpURLConnection connection;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * Adds the tracks of the four string-array resources as they are (no remote list is fetched).
     */
    public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
        int trackTypesRes) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesRes);
      String[] titles = resources.getStringArray(titlesRes);
      String[] descriptions = resources.getStringArray(descriptionsRes);
      String[] types = resources.getStringArray(trackTypesRes);
      // Unlike addTracks, this ignores state and keeps playlist entries unexpanded; files sets the
      // count and shorter arrays give null.
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
            AudioItem.TrackType.parse(at(types, i))));
      }
      return this;
    }

    /**
     * Adds the tracks, expanding each `playlist` entry into the `url` tracks of its remote M3U list.
     * Runs on a worker thread; stops when cancelled. A list that cannot be fetched fails the expansion.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // Only the first call does any work; later calls, and calls after a cancel, return without
      // adding tracks.
      synchronized (this) {
        if (state != State.PENDING) {
          return this;
        }
        state = State.RUNNING;
      }
      try {
        // Cancel is checked before each entry; items already added stay, but build then returns
        // null.
        for (int i = 0; (i < files.length) && !isCancelled(); i++) {
          AudioItem.TrackType trackType = AudioItem.TrackType.parse(at(trackTypes, i));
          if (trackType == AudioItem.TrackType.PLAYLIST) {
            // A playlist entry's own title is not used: each fetched track takes its title from
            // the list and the entry's description.
            items.addAll(fetch(files[i], at(descriptions, i)));
          } else {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
          }
        }
        finish(State.FINISHED);
      } catch (IOException e) {
        e.printStackTrace();
        // A single unreadable list fails the whole expansion, so build returns null despite the
        // tracks already gathered.
        finish(State.FAILED);
      }
      return this;
    }

    private List<AudioItem> fetch(String listUrl, String description) throws IOException {
      List<AudioItem> tracks = new ArrayList<>();
      // The list's URL is also the base against which relative entries are resolved.
      URL base = new URL(listUrl);
      HttpURLConnection http = (HttpURLConnection) base.openConnection();
      connection = http;
      try {
        http.setConnectTimeout(15000);
        http.setReadTimeout(15000);
        // A cancel that comes before the request is sent returns an empty list.
        if (isCancelled()) {
          return tracks;
        }
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + http.getResponseCode() + " for " + listUrl);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
        String line;
        String trackTitle = null;
        while (((line = reader.readLine()) != null) && !isCancelled()) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            // The title is the text after the first comma, so "#EXTINF:123,Artist - Song" gives
            // "Artist - Song". It applies only to the next uri line.
            trackTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
          } else if ((line.length() > 0) && !line.startsWith("#")) {
            // A bare file name resolves into the list's own directory. A line that cannot form a
            // URL throws MalformedURLException, an IOException, which fails the list.
            String uri = new URL(base, line).toString();
            if ((trackTitle == null) || trackTitle.isEmpty()) {
              // Without a title, the last path segment of the resolved uri is used.
              trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
            }
            tracks.add(new AudioItem(uri, trackTitle, description, AudioItem.TrackType.URL));
            trackTitle = null;
          }
        }
      } catch (IOException e) {
        // A failure caused by cancel disconnecting the request is swallowed, and the tracks read
        // so far are returned.
        if (!isCancelled()) {
          throw e;
        }
      } finally {
        // Cleared before disconnecting so that cancel does not act on a finished request.
        connection = null;
        http.disconnect();
      }
      return tracks;
    }

    /**
     * The playlist built so far; null if the expansion failed or was cancelled.
     */
    public Playlist build() {
      // A PENDING or RUNNING expander still builds with whatever items it holds; only FAILED and
      // CANCELLED give null.
      if ((state == State.FAILED) || (state == State.CANCELLED)) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.folder = folder;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      copyMetadata(this, playlist);
      // The same AudioItem objects are shared with the new playlist, not duplicated.
      playlist.items.addAll(items);
      return playlist;
    }

    public void cancel() {
      // Set under the lock so that finish cannot overwrite it.
      synchronized (this) {
        state = State.CANCELLED;
      }
      // Read once into a local because fetch may clear the field at the same time.
      HttpURLConnection http = connection;
      if (http != null) {
        http.disconnect();
      }
    }

    private synchronized void finish(State result) {
      if (state != State.CANCELLED) {
        state = result;
      }
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    private static String at(String[] values, int index) {
      // A null or shorter array gives null, so the parallel arrays need not have the same length;
      // the index must not be negative.
      return ((values != null) && (index < values.length)) ? values[index] : null;
    }
  }
}
