package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.support.v7.app.ActionBar;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
  public static class ParentScreen extends Activity {
  }

  /** Screen-like: its parents are a class the app lacks, then ParentScreen. */
  public static class ChildScreen extends AndromoActivity {
    private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override protected void setContentView() { setContentView(new View(this)); }
    @Override protected String getActivityTitleForAnalytics() { return "Child"; }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() {
      return new String[] {"com.dev.app.cheb.azzdin.NoSuchScreen", ParentScreen.class.getName()};
    }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }
  }

  @Test
  public void upStartsTheFirstReachableParent() {
    ActivityInfo parent = new ActivityInfo();
    parent.packageName = "com.dev.app.cheb.azzdin";
    parent.name = ParentScreen.class.getName();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(parent);
    ChildScreen child = Robolectric.setupActivity(ChildScreen.class);
    assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

    assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(new ComponentName(child, ParentScreen.class), shadowOf(child).getNextStartedActivity().getComponent());
    assertTrue(child.isFinishing());
  }
}
