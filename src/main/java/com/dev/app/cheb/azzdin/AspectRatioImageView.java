/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads four styled attributes once into final
 * fields. onMeasure subtracts padding from the offered sizes, shrinks them to the ancestor limit
 * when one applies, and scales the drawable so the matched side or sides fit. Each scaling branch
 * passes an EXACTLY spec for the derived side to ImageView.onMeasure. It falls back to the
 * incoming specs when there is no drawable, no match flag, or a non-positive intrinsic size.
 */
package com.dev.app.cheb.azzdin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/*
 * An ImageView that resizes itself to exactly match the dimensions of the image it is displaying.
 * Alternately, if no image set or matched dimensions might make it too big, it can be resized
 * according to the width and/or height of the given parent container.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean matchWidth;
  private final boolean matchHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // Attribute index 0 is a bit set: 0x1 turns on width matching and 0x2 height matching, so a
    // value of 3 selects the fit-inside branch of onMeasure.
    matchWidth = ((a.getInt(0, 0) & 0x1) == 0x1);
    matchHeight = ((a.getInt(0, 0) & 0x2) == 0x2);
    // A value of -1 means no ancestor is named; the ratios default to 1, and onMeasure skips the
    // ancestor search when both stay at 1.
    parentId = a.getResourceId(2, -1);
    widthRatio = a.getFloat(3, 1);
    heightRatio = a.getFloat(1, 1);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    double width;
    double height;

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int paddingHorizontal = getPaddingLeft() + getPaddingRight();
    int paddingVertical = getPaddingTop() + getPaddingBottom();

    width = widthSize - paddingHorizontal;
    height = heightSize - paddingVertical;

    // Find the smallest dimension based on the width and height ratios of the given parent,
    // if the parent is given by its id and found.
    double maxWidth = -1, maxHeight = -1;

    // Walks up to the first ancestor with the given id and stops there even if it has no layout
    // params. Example: ancestor width 1000, widthRatio 0.5 and padding 20 give maxWidth 480, so an
    // offered 600 shrinks to 480; a non-positive limit is ignored.
    if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
      View parent = (View) getParent();

      while (parent != null) {
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();

          if (params != null) {
            maxWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingHorizontal;
            maxHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight()) * heightRatio - paddingVertical;

            if ((maxWidth > 0) && (width > maxWidth))
              width = maxWidth;

            if ((maxHeight > 0) && (height > maxHeight))
              height = maxHeight;
          }

          break;
        }

        parent = (View) parent.getParent();
      }
    }

    Drawable drawable = getDrawable();

    if (drawable != null) {
      if (matchWidth && matchHeight) {
        // We have to resize the image to fit entirely into the given dimensions,
        // centered in both directions if needed.

        double widthRatio;
        // These locals shadow the ratio fields; here they are scale factors from intrinsic size to
        // available size, and the smaller one keeps the whole image inside both limits.
        double heightRatio;

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        widthRatio = Math.abs(width / (double) (intrinsicWidth));
        heightRatio = Math.abs(height / (double) (intrinsicHeight));

        // Example: 300 by 300 available and a 600 by 400 drawable give factors 0.5 and 0.75, so
        // 0.5 wins and the view becomes 300 by 200 plus padding.
        double ratio = Math.min(widthRatio, heightRatio);

        int measuredWidth = (int) (intrinsicWidth * ratio + 0.5) + paddingHorizontal;
        int measuredHeight = (int) (intrinsicHeight * ratio + 0.5) + paddingVertical;

        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
      } else if (matchWidth) {
        int intrinsicWidth = drawable.getIntrinsicWidth();

        if (intrinsicWidth <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        // Width keeps the incoming spec while height follows the aspect ratio: width 300 with a
        // 600 by 400 drawable gives 200.5, which the int cast turns into 200, and vertical padding
        // is then added.
        int measuredHeight = (int) (0.5 + width * drawable.getIntrinsicHeight() / (double) (intrinsicWidth)) + paddingVertical;

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
      } else if (matchHeight) {
        int intrinsicHeight = drawable.getIntrinsicHeight();

        if (intrinsicHeight <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        int measuredWidth = (int) (0.5 + height * drawable.getIntrinsicWidth() / (double) (intrinsicHeight)) + paddingHorizontal;

        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
      } else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
