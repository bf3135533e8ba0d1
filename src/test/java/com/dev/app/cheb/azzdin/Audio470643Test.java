/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470643 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470643Test extends PlaylistScreenTest<Audio470643> {
  @Override
  Class<Audio470643> screenClass() {
    return Audio470643.class;
  }
}
