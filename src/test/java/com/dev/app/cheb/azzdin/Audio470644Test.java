/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470644 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470644Test extends PlaylistScreenTest<Audio470644> {
  @Override
  Class<Audio470644> screenClass() {
    return Audio470644.class;
  }
}
