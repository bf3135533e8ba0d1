package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  @Test
  public void fitsTheImageInsideTheOfferedBoxAtItsAspectRatio() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitFlags, "3").build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
    view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(50, view.getMeasuredHeight());
  }
}
