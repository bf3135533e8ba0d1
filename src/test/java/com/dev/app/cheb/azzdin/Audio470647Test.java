/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470647 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470647Test extends PlaylistScreenTest<Audio470647> {
  @Override
  Class<Audio470647> screenClass() {
    return Audio470647.class;
  }
}
