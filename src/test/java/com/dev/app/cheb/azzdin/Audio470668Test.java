/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470668 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470668Test extends PlaylistScreenTest<Audio470668> {
  @Override
  Class<Audio470668> screenClass() {
    return Audio470668.class;
  }
}
