package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  @Test
  public void expanderFetchesTheRemoteListIntoUrlTracks() {
    StubServer stub = AppHost.startStubOnAnyPort();
    try {
      Playlist playlist = new Playlist.PlaylistExpander("list", "List").addTracks(
          new String[] {stub.url("/lists/rock.m3u"), "song.mp3"}, new String[] {"Rock", "Song"},
          new String[] {"From the list", "Bundled"}, new String[] {"Playlist", "asset"}).build();

      assertEquals(4, playlist.size());
      AudioItem first = playlist.getItem(0);
      assertEquals(stub.url("/tracks/rock-1.mp3"), first.uri);
      assertEquals("rock track 1", first.title);
      assertEquals("From the list", first.description);
      assertTrue(first.isDownloadable() && first.isRemote());
      assertTrue(playlist.getItem(3).isAsset());

      // A list the server does not have fails the whole expansion.
      assertNull(new Playlist.PlaylistExpander("list", "List").addTracks(new String[] {stub.url("/lists/none.txt")},
          new String[] {"None"}, new String[] {""}, new String[] {"playlist"}).build());
    } finally {
      stub.stop();
    }
  }
}
