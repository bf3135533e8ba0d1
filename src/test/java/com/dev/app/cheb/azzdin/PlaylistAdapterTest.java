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

  @Test
  public void rowsShowTitlesAndTheirMenusFitTheTrack() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
    expander.addTracks(new String[] {"song.mp3", "http://localhost:8765/tracks/a.mp3"},
        new String[] {"Bundled song", "Remote song"}, new String[] {"", ""}, new String[] {"asset", "url"});
    show(expander.build());

    assertEquals("Bundled song", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    row(1).performClick();
    assertEquals(1, (int) screen.clicks.get(0));
    assertEquals("6 14", menuGroups(0));
    assertEquals("6 11 12 14", menuGroups(1));
  }
}
