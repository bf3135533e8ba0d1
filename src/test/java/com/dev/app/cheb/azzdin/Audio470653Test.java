package com.dev.app.cheb.azzdin;

import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470653Test extends PlaylistScreenJobs<Audio470653> {
  @Override
  Class<Audio470653> screen() {
    return Audio470653.class;
  }

  @Override
  String id() {
    return "470653";
  }

  @Override
  List<String> rows() {
    return list("High Pass", "Valley Song", "Ridge Walk", "Echo Radio", "echoes track 1", "echoes track 2", "echoes track 3");
  }

  @Override
  String[] assetTags() {
    return new String[] {"Summit Trio", "Mountain Echoes", "2018"};
  }

  @Override
  String assetFile() {
    return "high_pass.ogg";
  }

  @Override
  String downloadName() {
    return "ridge_walk";
  }
}
