/*
 * Runs the app once for a manual look rather than for assertions. It resolves the launcher from
 * the package manager and can open one screen by clicking its label. After letting background work
 * run, it collects the visible text and draws the window into a PNG. The stub server is stopped in
 * finally, even if a step fails.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/*
 * Starts the app with Robolectric as its host (README, "Start"): the stand-in server, then the manifest's
 * launcher; with -Dscreen=<class name, e.g. Audio470629> it taps that screen in the launcher's list. It
 * prints the text the screen shows and saves it as target/start/<screen>.png. Its name is not a test's, so
 * the plain suite leaves it out: mvn -q test -Dtest=StartApp -Dscreen=Audio470629
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    StubServer server = AppHost.startStub();
    try {
      AppHost host = new AppHost();
      Application app = RuntimeEnvironment.getApplication();
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      // The launcher class is read from the manifest's MAIN/LAUNCHER entry instead of being named
      // in code.
      String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
      Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
      // An empty default means only the launcher is shown.
      String screen = System.getProperty("screen", "");
      if (!screen.isEmpty()) {
        ListView titles = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The label comes from the manifest entry for the package plus "." plus the given class
        // name, and it must equal the list item.
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, app.getPackageName() + "." + screen), 0)
            .loadLabel(app.getPackageManager()).toString();
        int position = 0;
        while (!title.equals(titles.getItemAtPosition(position))) position++;
        titles.performItemClick(null, position, position);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the screen's adapter holds at least one track.
        host.runUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0);
      }
      // Gives remaining background work 1500 ms before capturing the window.
      host.run(1500);
      View window = activity.getWindow().getDecorView();
      StringBuilder text = new StringBuilder();
      collectText(window, text);
      System.out.print(text);
      // The file is named after the screen argument, or after the launcher class when none is
      // given.
      File png = new File("target/start/" + (screen.isEmpty() ? activity.getClass().getSimpleName() : screen) + ".png");
      png.getParentFile().mkdirs();
      // The class's native graphics mode is what makes drawing into this bitmap produce real
      // pixels.
      Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
      window.draw(new Canvas(bitmap));
      try (OutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Saved " + png.getAbsolutePath());
      // The only check is that some visible text was found.
      assertTrue(text.length() > 0);
    } finally {
      server.stop();
    }
  }

  private static void collectText(View view, StringBuilder text) {
    // A view that is not visible is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
    }
  }
}
