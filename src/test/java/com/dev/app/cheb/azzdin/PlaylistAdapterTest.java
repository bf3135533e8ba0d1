package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
  /** Screen-like: plays on tap, adds its track-info item (group 6) to each row's menu. */
  public static class ListScreen extends AppCompatActivity
      implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    final List<Integer> clicks = new ArrayList<>();

    @Override public void onItemClick(int position) { clicks.add(position); }

    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  private final ListScreen screen = Robolectric.setupActivity(ListScreen.class);
  private RecyclerView list;

  private void show(Playlist playlist) {
    list = new RecyclerView(screen);
    list.setLayoutManager(new LinearLayoutManager(screen));
    list.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio470629));
    screen.setContentView(list);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private View row(int position) {
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** The groups of the context menu a long press on the row opens. */
  private String menuGroups(int position) {
    row(position).performLongClick();
    ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    StringBuilder groups = new StringBuilder();
    for (int i = 0; i < items.getCount(); i++) {
      groups.append(groups.length() > 0 ? " " : "").append(((MenuItem) items.getItem(i)).getGroupId());
      assertEquals(position, ((MenuItem) items.getItem(i)).getItemId());
    }
    ShadowDialog.getLatestDialog().dismiss();
    return groups.toString();
  }

  @After
  public void forgetCache() {
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  private String text(int position, int view) {
    TextView text = (TextView) row(position).findViewById(view);
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
  }

  @Test
  public void rowsShowTitleAndCacheStateAndTheirMenusFitTheTrack() {
    String cachedUri = "http://localhost:8765/tracks/b.mp3";
    AudioCacheMap cache = new AudioCacheMap(null);
    cache.setPath(cachedUri, "/cache/b.mp3");
    cache.setDownloaded(cachedUri, true);
    cache.setState(cachedUri, CacheItem.CacheState.READY);
    AudioCacheService.registerCache("audio_cache.dat", cache);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
    expander.addTracks(new String[] {"song.mp3", "http://localhost:8765/tracks/a.mp3", cachedUri},
        new String[] {"Bundled song", "Remote song", "Cached song"}, new String[] {"", "", ""},
        new String[] {"asset", "url", "url"});
    show(expander.build());

    assertEquals("Bundled song|", text(0, R.id.row_title) + "|" + text(0, R.id.row_cache_state));
    assertEquals("Remote song|", text(1, R.id.row_title) + "|" + text(1, R.id.row_cache_state));
    assertEquals("Cached song|Downloaded", text(2, R.id.row_title) + "|" + text(2, R.id.row_cache_state));
    row(1).performClick();
    assertEquals(1, (int) screen.clicks.get(0));
    // 6: the screen's own item; 11/12 download (and play), 14 play, 15 play the download, 19 delete it
    assertEquals("6 14", menuGroups(0));
    assertEquals("6 11 12 14", menuGroups(1));
    assertEquals("6 15 19", menuGroups(2));
  }
}
