package com.dev.app.cheb.azzdin;

import android.content.Context;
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
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  static final int GROUP_DOWNLOAD = 12;
  static final int GROUP_CANCEL_DOWNLOAD = 13;
  static final int GROUP_PLAY = 14;
  static final int GROUP_PLAY_DOWNLOADED = 15;
  static final int GROUP_PAUSE = 16;
  static final int GROUP_STOP = 17;
  static final int GROUP_RESET_PROGRESS = 18;
  static final int GROUP_DELETE_DOWNLOAD = 19;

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

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
      ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public AudioItem getItem(int position) {
    if (playlist == null || !playlist.isValidIndex(position)) return null;
    return playlist.getItem(position);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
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
    int state = item != null ? cacheStateText(item) : 0;
    if (state != 0) {
      holder.cacheState.setText(state);
      holder.cacheState.setVisibility(View.VISIBLE);
    } else {
      holder.cacheState.setVisibility(View.GONE);
    }
  }

  /** The string id of the row's download state, 0 for none. */
  private int cacheStateText(AudioItem item) {
    return 0;
  }

  private void addPlaybackItems(ContextMenu menu, int position) {
    AudioItem item = getItem(position);
    if (item == null) return;
    boolean current = playlist.isCurrentIndex(position);
    AudioService.PlaybackState state = playlist.playbackState;
    boolean playing = current
        && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
    boolean paused = current && state == AudioService.PlaybackState.Paused;
    boolean live = item.trackType.isLiveStream();
    if (item.isDownloadable() && !live) {
      menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
    }
    if (playing) {
      menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
    } else {
      menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
    }
    if (playing || paused) {
      menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
      if (!live) {
        menu.add(GROUP_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
      }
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
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      int position = getAdapterPosition();
      contextMenuListener.onCreateItemContextMenu(menu, position);
      addPlaybackItems(menu, position);
    }
  }
}
