/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470634 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470634Test extends PlaylistScreenTest<Audio470634> {
  @Override
  Class<Audio470634> screenClass() {
    return Audio470634.class;
  }
}
