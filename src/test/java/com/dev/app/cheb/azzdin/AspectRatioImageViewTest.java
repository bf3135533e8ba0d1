/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each builds the view from
 * attributes, gives it a 400x100 bitmap, a 4:1 ratio, and checks its measured size under AT_MOST
 * specs.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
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
    // At 4:1 inside a 200x100 box, the width binds first: 200 wide gives 200 / 4 = 50 high, under
    // the 100 allowed.
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(50, view.getMeasuredHeight());
  }

  @Test
  public void anAncestorNamedByIdLimitsTheSizeByItsRatios() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    FrameLayout parent = new FrameLayout(activity);
    // The view's parentId attribute names this id, so this frame is the ancestor whose 400x400
    // size the width ratio applies to.
    parent.setId(R.id.recycler);
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.fitFlags, "1")
        .addAttribute(R.attr.parentId, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5")
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    // The view must be in the parent before measuring, so it can find the ancestor by id.
    parent.addView(view);
    view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
    view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
    // The width is offered as given; the height follows the 200-pixel limit (400 * 0.5) at 4:1.
    assertEquals(50, view.getMeasuredHeight());
  }
}
