/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470630 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470630Test extends PlaylistScreenTest<Audio470630> {
  @Override
  Class<Audio470630> screenClass() {
    return Audio470630.class;
  }
}
