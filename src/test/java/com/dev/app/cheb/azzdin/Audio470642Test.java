package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio470642Test extends PlaylistScreenTest<Audio470642> {
  @Override
  Class<Audio470642> screenClass() {
    return Audio470642.class;
  }

  /**
   * A file's tags show as artist, album and year (not through the station part). What cannot be read goes
   * this screen's way: a station page that fails only closes the progress, and is not fetched again (the
   * next request shows the stream's own title); a track whose tags cannot be read gives a toast.
   */
  @Override
  @Test
  public void showsTrackInfoOfAnAssetTheStationAndWhatCannotBeRead() throws Exception {
    opensAndShowsTheAssetTags(false);
    View info = trackInfo(row(3));
    assertTrue(shown(info, R.id.title_text).matches("(?s)" + row(3) + "\\s+Stub Artist - Stub Song"));

    server.stop();
    server = null;
    longPress(row(3), R.string.audio_context_menu_track_info);
    host.runUntil(this::progressRemovedAlone);
    info = trackInfo(row(3));
    assertEquals(row(3), shown(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

    longPress(row(2), R.string.audio_context_menu_track_info);
    host.runUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(progressRemovedAlone());
  }

  /** The "getting track info" progress is the last dialog shown and the screen has removed it. */
  private boolean progressRemovedAlone() {
    return ShadowDialog.getLatestDialog() instanceof ProgressDialog && shadowOf(screen()).getDialogById(3) == null;
  }
}
