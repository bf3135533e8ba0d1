package com.dev.app.cheb.azzdin;

import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio470668Test extends PlaylistScreenJobs<Audio470668> {
  @Override
  Class<Audio470668> screen() {
    return Audio470668.class;
  }

  @Override
  String id() {
    return "470668";
  }

  @Override
  List<String> rows() {
    return list("Harbour Lights", "Sea Breeze", "Low Tide", "Coastal Live", "coastal track 1", "coastal track 2", "coastal track 3");
  }

  @Override
  String[] assetTags() {
    return new String[] {"Tide Band", "Coastal Radio", "2017"};
  }

  @Override
  String assetFile() {
    return "harbour_lights.ogg";
  }

  @Override
  String downloadName() {
    return "low_tide";
  }
}
