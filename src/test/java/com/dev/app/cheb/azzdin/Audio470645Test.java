/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470645 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470645Test extends PlaylistScreenTest<Audio470645> {
  @Override
  Class<Audio470645> screenClass() {
    return Audio470645.class;
  }
}
