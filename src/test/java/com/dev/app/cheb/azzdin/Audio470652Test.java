/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470652 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470652Test extends PlaylistScreenTest<Audio470652> {
  @Override
  Class<Audio470652> screenClass() {
    return Audio470652.class;
  }
}
