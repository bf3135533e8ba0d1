/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470651 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470651Test extends PlaylistScreenTest<Audio470651> {
  @Override
  Class<Audio470651> screenClass() {
    return Audio470651.class;
  }
}
