/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470640 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470640Test extends PlaylistScreenTest<Audio470640> {
  @Override
  Class<Audio470640> screenClass() {
    return Audio470640.class;
  }
}
