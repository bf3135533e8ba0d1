package com.dev.app.cheb.azzdin;

import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470650Test extends PlaylistScreenJobs<Audio470650> {
  @Override
  Class<Audio470650> screen() {
    return Audio470650.class;
  }

  @Override
  String id() {
    return "470650";
  }

  @Override
  List<String> rows() {
    return list("Desert Dawn", "Night Caravan", "Sahara Wind", "Oasis Radio", "oasis track 1", "oasis track 2", "oasis track 3");
  }

  @Override
  String[] assetTags() {
    return new String[] {"Oasis Ensemble", "Oasis Nights", "2019"};
  }

  @Override
  String assetFile() {
    return "desert_dawn.ogg";
  }

  @Override
  String downloadName() {
    return "sahara_wind";
  }
}
