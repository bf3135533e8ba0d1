/*
 * Reuses the tests inherited from PlaylistScreenTest for the Audio470629 screen; screenClass()
 * names the activity those tests launch.
 */
package com.dev.app.cheb.azzdin;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470629Test extends PlaylistScreenTest<Audio470629> {
  @Override
  Class<Audio470629> screenClass() {
    return Audio470629.class;
  }
}
