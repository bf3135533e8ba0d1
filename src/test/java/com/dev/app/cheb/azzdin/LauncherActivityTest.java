/*
 * Checks that the launcher intent resolves to LauncherActivity, and that its list shows one title
 * per screen. The expected titles are looked up by the resource name Audio<id>_activity_title for
 * each id in SCREENS. Both lists are sorted before being compared, so order is ignored but
 * missing, extra or duplicated titles fail.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  /**
   * The 14 screen ids; each needs a matching string resource, or getIdentifier returns 0 and
   * getString throws.
   */
  private static final String[] SCREENS = { "470629", "470630", "470634", "470640", "470642", "470643", "470644", "470645", "470647", "470650", "470651", "470652", "470653", "470668" };

  @Test
  public void startsTheAppListingTheScreensByTitle() {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    assertEquals(LauncherActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
    // The list is taken as the first child of the content view, so the launcher must show its
    // ListView there.
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    List<String> shown = new ArrayList<>();
    // Each item must be the title String itself.
    for (int i = 0; i < list.getCount(); i++) shown.add((String) list.getItemAtPosition(i));
    List<String> titles = new ArrayList<>();
    for (String id : SCREENS) {
      titles.add(app.getString(app.getResources().getIdentifier("Audio" + id + "_activity_title", "string", app.getPackageName())));
    }
    Collections.sort(shown);
    Collections.sort(titles);
    assertEquals(titles, shown);
  }
}
