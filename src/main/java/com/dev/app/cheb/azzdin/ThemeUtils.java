package com.dev.app.cheb.azzdin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/*
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour a theme attribute holds (0 if the theme has none). */
  public static int resolveColor(Context context, int attr) {
    return resolveColor(context, attr, 0);
  }

  /** The resource id (a style, say) a theme attribute holds, 0 if it is not set. */
  public static int resolveResourceAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
    return value.resourceId;
  }

  public static Context createThemedContext(Context context, int style) {
    return new ContextThemeWrapper(context, style);
  }

  /** The primary text colour of a (toolbar) themed context: its titles and icons. */
  public static int getForegroundColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
  }

  /** The secondary text colour of a themed context, for controls that are off. */
  public static int getSecondaryColor(Context themed, int activeColor) {
    return resolveColor(themed, android.R.attr.textColorSecondary, activeColor);
  }

  private static int resolveColor(Context context, int attr, int fallback) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    int color = a.getColor(0, fallback);
    a.recycle();
    return color;
  }
}
