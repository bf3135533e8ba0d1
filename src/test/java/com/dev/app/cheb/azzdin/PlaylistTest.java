package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  @Test
  public void expanderFetchesTheRemoteListIntoUrlTracks() {
    String port = System.getProperty("stub.port");
    System.setProperty("stub.port", "0");
    StubServer stub = StubServer.start();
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
      if (port == null) {
        System.clearProperty("stub.port");
      } else {
        System.setProperty("stub.port", port);
      }
    }
  }

  @Test
  public void advanceAndPreviousHonourRepeatAndShuffle() {
    Playlist playlist = playlist(3);
    playlist.setCurrentIndex(2);
    assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(playlist.getCurrentIndex());
    while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      played.add(playlist.getCurrentIndex());
    }
    assertEquals(3, played.size());
  }

  private static Playlist playlist(int size) {
    String[] uris = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      uris[i] = "track" + i + ".mp3";
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander("list", "List").addTracks(uris, uris, uris, types).build();
  }
}
