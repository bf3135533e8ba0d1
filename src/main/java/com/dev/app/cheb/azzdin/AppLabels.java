package com.dev.app.cheb.azzdin;

import android.content.Context;

/*
 * The app's display name, for share texts.
 */
public final class AppLabels {
  private AppLabels() {
  }

  /** The string resource id of the app's label, 0 if the label is not a resource. */
  public static int getDefaultLabelId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getLabel(Context context, int labelId) {
    if (labelId > 0) return context.getString(labelId);
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}
