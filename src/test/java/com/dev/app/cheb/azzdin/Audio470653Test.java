/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470653 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470653Test extends PlaylistScreenTest<Audio470653> {
  @Override
  Class<Audio470653> screenClass() {
    return Audio470653.class;
  }
}
