package com.dev.app.cheb.azzdin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/*
 * Stand-in for the ad service (content ads shown in a screen's ad slot, R.id.contentAdLayout).
 * No network: it puts one plain placeholder view into the slot it is given.
 */
public final class AdManager {
  private static WeakReference<LinearLayout> lastSlot;

  private AdManager() {
  }

  public static void loadContentAd(Activity activity, LinearLayout slot) {
    lastSlot = new WeakReference<>(slot);
    fill(slot);
  }

  /** Loads the placeholder again into the last slot. */
  public static void refresh() {
    LinearLayout slot = lastSlot != null ? lastSlot.get() : null;
    if (slot != null) fill(slot);
  }

  private static void fill(LinearLayout slot) {
    TextView placeholder = new TextView(slot.getContext());
    placeholder.setText("Ad");
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setTextColor(Color.DKGRAY);
    placeholder.setBackgroundColor(Color.LTGRAY);
    slot.removeAllViews();
    slot.addView(placeholder, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }
}
