package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
  @Test
  public void minutesAndSecondsThenHoursPastAnHour() {
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("1:05", TimeFormatter.format(65_999));
    assertEquals("59:59", TimeFormatter.format(3_599_000));
    assertEquals("1:00:07", TimeFormatter.format(3_607_000));
  }
}
