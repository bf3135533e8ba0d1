/*
 * Binds a Playlist to RecyclerView rows and keeps cacheStatusReceiver registered only while the
 * list's view is in a window. onAttachedToRecyclerView hooks windowListener, which registers the
 * receiver on attach and unregisters it on detach; each broadcast rebinds every row. Binding reads
 * the item through getItem and its download state through cacheItem, which looks the cache map up
 * on every call instead of holding it. RowHolder sends a tap or long press back with its adapter
 * position, and addPlaybackItems appends its items after the screen's own.
 */
package com.dev.app.cheb.azzdin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
 * The rows of a screen's playlist: each shows its track's title and download state. A tap plays
 * the row (ItemClickListener); a long press opens its context menu: the screen's own items
 * (ItemContextMenuListener) and the download and playback items that fit the row. Those use
 * groups 11-19 with the row's position as item id; the screen acts on them in
 * onContextItemSelected. Download states come from the cache AudioCacheService keeps for
 * "audio_cache.dat" (registered once a screen's bound service switched to that file); the rows
 * redraw on its status changes while the list is on screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  /**
   * Each action has its own group, and the item id carries the row position, so the screen can
   * tell both the action and the row from a selected MenuItem alone.
   */
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_PLAY_DOWNLOADED = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET_PROGRESS = 18;
  private static final int GROUP_DELETE_DOWNLOAD = 19;

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ItemContextMenuListener contextMenuListener;
  private final int rowLayout;
  private Playlist playlist;
  /**
   * The broadcast's contents are not read, so any status change rebinds all rows, not only the one
   * whose entry changed.
   */
  private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      notifyDataSetChanged();
    }
  };
  /**
   * The same listener instance must be added and removed, so it is kept in a field rather than
   * created per call.
   */
  private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
    @Override
    public void onViewAttachedToWindow(View view) {
      IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }
  };

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
      ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public AudioItem getItem(int position) {
    // Null when no playlist is set; onBindViewHolder and addPlaybackItems both handle a null item.
    return playlist != null ? playlist.getItem(position) : null;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView list) {
    list.addOnAttachStateChangeListener(windowListener);
    // When the list is already in a window as the adapter is set, no attach callback follows, so
    // registration is done directly.
    if (ViewCompat.isAttachedToWindow(list)) windowListener.onViewAttachedToWindow(list);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView list) {
    list.removeOnAttachStateChangeListener(windowListener);
    // Unregisters even while the view stays in its window, so an adapter that was swapped out
    // stops rebinding on broadcasts.
    windowListener.onViewDetachedFromWindow(list);
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : null);
    // With no item the title is cleared and the state is 0, so the state view is hidden; GONE
    // takes no space in the row.
    int state = item != null ? cacheStateText(item) : 0;
    if (state != 0) {
      holder.cacheState.setText(state);
      holder.cacheState.setVisibility(View.VISIBLE);
    } else {
      holder.cacheState.setVisibility(View.GONE);
    }
  }

  private static CacheItem cacheItem(AudioItem item) {
    AudioCacheMap cache = AudioCacheService.lookupCache("audio_cache.dat");
    // Before any screen has registered the cache, or for an item with no uri, the entry is
    // CacheItem.empty() rather than a lookup.
    return cache != null && item.uri != null ? cache.getItem(item.uri) : CacheItem.empty();
  }

  /** The string id of the row's download state, 0 for none. */
  private static int cacheStateText(AudioItem item) {
    CacheItem cache = cacheItem(item);
    // Queued, downloading and error win over the downloaded flag. For example, an entry in ERROR
    // that is also downloaded shows the error text. Other states show the downloaded text only
    // when the flag is set.
    switch (cache.state) {
      case QUEUED:
        return R.string.cache_state_queued;
      case DOWNLOADING:
        return R.string.cache_state_downloading;
      case ERROR:
        return R.string.cache_state_error;
      default:
        return cache.downloaded ? R.string.cache_state_downloaded : 0;
    }
  }

  private void addPlaybackItems(ContextMenu menu, int position) {
    AudioItem item = getItem(position);
    if (item == null) return;
    // playlist cannot be null here, since getItem returns null without one and that case returned
    // above.
    boolean current = playlist.isCurrentIndex(position);
    AudioService.PlaybackState state = playlist.playbackState;
    // Preparing counts as playing, so Pause is offered while the current track is still buffering.
    boolean playing = current
        && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
    boolean paused = current && state == AudioService.PlaybackState.Paused;
    boolean live = item.trackType.isLiveStream();
    CacheItem cache = cacheItem(item);
    boolean loading = cache.state == CacheItem.CacheState.QUEUED || cache.state == CacheItem.CacheState.DOWNLOADING;
    // A downloaded entry that is queued or downloading again is not treated as cached. It gets
    // Cancel, and neither Play downloaded nor Delete.
    boolean cached = cache.downloaded && !loading;
    if (item.isDownloadable()) {
      if (loading) {
        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
      } else if (!cached) {
        menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
      }
    }
    // Trace: the current row is playing, downloaded and not live. There are no download items
    // since it is cached, then Pause, Stop, Reset progress and Delete download follow.
    if (playing) {
      menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
    } else if (cached) {
      menu.add(GROUP_PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_play_downloaded);
    } else {
      menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
    }
    if (playing || paused) {
      menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
    }
    // Live streams have no position to reset. Other rows offer it when current or when the cache
    // entry holds saved progress.
    if (!live && (playing || paused || cache.progress > 0)) {
      menu.add(GROUP_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
    }
    if (cached) {
      menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
    }
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView cacheState;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      cacheState = (TextView) row.findViewById(R.id.row_cache_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // The position is read at click time, so it reflects moves made since the row was bound.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      int position = getAdapterPosition();
      // The screen's items go in before the playback ones, and both use the same position.
      contextMenuListener.onCreateItemContextMenu(menu, position);
      addPlaybackItems(menu, position);
    }
  }
}
