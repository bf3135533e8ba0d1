/*
 * Tests UrlMetadataTask on its own. Tags or an exception are registered on the shadow retriever
 * for a URL, the task runs, and the callback stores what it received. The shared run helper waits
 * for the task and asserts that the callback fired, so a null result means the task reported null
 * rather than never answering.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTaskTest {
  /**
   * The key under which the shadow retriever's tags and exception are registered.
   */
  private static final String TRACK_URL = "http://127.0.0.1:8765/tracks/song.mp3";

  /**
   * A one-element array lets the anonymous callback store its result in a final field.
   */
  private final TrackInfo[] result = new TrackInfo[1];
  private boolean called;
  private final TrackInfoCallback callback = new TrackInfoCallback() {
    @Override
    public void onTrackInfo(TrackInfo info) {
      called = true;
      result[0] = info;
    }
  };

  @Test
  public void readsTheTagsOfAUrl() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(TRACK_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(TRACK_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

    run(new UrlMetadataTask(callback), TRACK_URL);

    assertEquals("Album", result[0].album);
    assertEquals("1999", result[0].year);
    // The title was never tagged, and it comes back as an empty string, not null.
    assertEquals("", result[0].title);
  }

  @Test
  public void aSourceThatCannotBeReadGivesNull() throws Exception {
    // Reading this source throws, and the task then passes null to the callback.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_URL), new IllegalArgumentException("unreadable"));

    run(new UrlMetadataTask(callback), TRACK_URL);

    assertNull(result[0]);
  }

  @SafeVarargs
  private final <P> void run(TrackInfoTask<P, TrackInfo> task, P... params) throws InterruptedException {
    // Blocks until the task is done, then requires that the callback was called.
    AppHost.await(task.execute(params));
    assertTrue(called);
  }
}
