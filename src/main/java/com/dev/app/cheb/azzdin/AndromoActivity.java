package com.dev.app.cheb.azzdin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/*
 * The base of every screen: sets the screen's content view and action bar title, offers Up to the
 * first parent screen that can be started, reports the toolbar colours and asks for a delayed ad
 * load. Managed dialogs (showDialog/onCreateDialog) are left to Activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  private static final long AD_LOAD_DELAY_MS = 1000;

  private final Handler handler = new Handler();
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Says whether one of a screen's parent classes (getParentClassNamesArray) can be started.
   */
  public static class NavigationHelper {
    public NavigationHelper() {
    }

    public boolean isReachable(AndromoActivity activity, String style) {
      return findParent(activity) != null;
    }
  }

  static ComponentName findParent(AndromoActivity activity) {
    String[] names = activity.getParentClassNamesArray();
    if (names == null) return null;
    for (String name : names) {
      ComponentName component = new ComponentName(activity, name);
      try {
        activity.getPackageManager().getActivityInfo(component, 0);
        return component;
      } catch (PackageManager.NameNotFoundException e) {
        // not in this app: try the next one
      }
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (isToolbarEnabled() && actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
  }

  /**
   * Runs after the screen's own onCreate, so its controls exist when the colours arrive.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    int toolbarColor = -1;
    if (isToolbarEnabled() && getSupportActionBar() != null) {
      toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
    }
    onToolbarSwatchReady(toolbarColor, -1);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      ComponentName parent = findParent(this);
      if (parent != null) {
        startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    return true;
  }

  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * toolbarColor is the action bar colour, contentColor the colour for its text and icons; -1 is
   * none (the screen then takes it from its toolbar theme).
   */
  protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();
}
