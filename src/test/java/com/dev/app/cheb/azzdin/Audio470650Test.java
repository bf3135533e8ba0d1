/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470650 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470650Test extends PlaylistScreenTest<Audio470650> {
  @Override
  Class<Audio470650> screenClass() {
    return Audio470650.class;
  }
}
