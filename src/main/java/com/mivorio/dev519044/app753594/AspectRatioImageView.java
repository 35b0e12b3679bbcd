/*
 * Image view that sizes itself from its drawable's aspect ratio while being measured. Layout
 * attributes choose whether width, height or both are matched. They can also name an ancestor
 * whose size, scaled by width and height ratios and less this view's padding, caps the available
 * space. onMeasure works out that space, rewrites one or both measure specs as EXACTLY from the
 * drawable's intrinsic size, and then hands them to ImageView.
 */
package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** 
 * Usage: 0 or more of: bit 0 = matchWidth, bit 1 = matchHeight.
 */
public class AspectRatioImageView extends ImageView {
  /**
   * Set when bit 0 of arMatch is set; with only this flag, the height is derived from the
   * available width.
   */
  private final boolean matchWidth;
  private final boolean matchHeight;
  /**
   * Id of the ancestor to size against; -1 when arRatioView is absent, which turns the ancestor
   * search off.
   */
  private final int constraintViewId;
  /**
   * Fractions of the ancestor's width and height to use, both 1.0 by default; while both stay 1.0
   * the ancestor is never looked up.
   */
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, 
      int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
        defStyle, 0);
    matchWidth = (ta.getInt(R.styleable.AspectRatioImageView_arMatch, 0) & 1) == 1;
    matchHeight = (ta.getInt(R.styleable.AspectRatioImageView_arMatch, 0) & 2) == 2;
    constraintViewId = ta.getResourceId(R.styleable.AspectRatioImageView_arRatioView, -1);
    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_arRatioWidth, 1.0f);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_arRatioHeight, 1.0f);
    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int paddingX = getPaddingLeft() + getPaddingRight();
    int paddingY = getPaddingTop() + getPaddingBottom();
    // Kept as doubles so the ratio math below is not truncated; the value goes negative if padding
    // exceeds the spec size.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
    if (constraintViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // Search up the tree for the constraint view. 
      ViewParent parent = getParent();
      // The search ends at the root, whose parent (the window's) is no View.
      while (parent instanceof View) {
        final View view = (View)parent;
        if (view.getId() == constraintViewId) {
          double constraintW = -1;
          double constraintH = -1;
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          // MATCH_PARENT, WRAP_CONTENT and 0 are not positive, so only an explicit pixel size
          // replaces the ancestor's measured size.
          if (layoutParams != null) {
            // Layout param overrides measured size.
            if (layoutParams.width > 0)
              constraintW = layoutParams.width;
            else
              constraintW = view.getMeasuredWidth();
            // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of horizontal
            // padding gives 1000 * 0.5 - 20 = 480.
            constraintW *= widthRatio;
            constraintW -= paddingX;
            if (layoutParams.height > 0) 
              constraintH = layoutParams.height;
            else
              constraintH = view.getMeasuredHeight();
            constraintH *= heightRatio;
            constraintH -= paddingY;
          }
          // The ancestor can only tighten the limit, and a non-positive result, as with no layout
          // params, leaves it unchanged; the limits matter only when a match flag is set.
          if (constraintW > 0 && maxWidth > constraintW)
            maxWidth = constraintW;
          if (constraintH > 0 && maxHeight > constraintH)
            maxHeight = constraintH;
          break;
        }
        parent = parent.getParent();
      }
    }
    final Drawable d = getDrawable();
    if (d != null) {
      if (matchWidth && matchHeight) {
        // Get the real size of the drawable.
        double sourceW = d.getIntrinsicWidth();
        double sourceH = d.getIntrinsicHeight();
        if (sourceW > 0 && sourceH > 0) {
          // Use the smaller of the scales of width and height.
          double scale = Math.abs(maxWidth / sourceW);
          scale = Math.min(scale, Math.abs(maxHeight / sourceH));
          // Example: limits of 480 x 800 and a 200 x 100 drawable give scales 2.4 and 8, so 2.4
          // wins and the view is 480 x 240 plus padding; adding 0.5 before the cast rounds to
          // nearest.
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int)(0.5 + sourceW * scale) + paddingX, MeasureSpec.EXACTLY);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int)(0.5 + sourceH * scale) + paddingY, MeasureSpec.EXACTLY);
        } else {
          // Abort, not a real drawable!
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          
          return;
        }
      } else if (matchWidth && !matchHeight) {
        // Scale keeping the aspect ratio (based on width) and apply that to the
        // height.
        final double sourceW = d.getIntrinsicWidth();
        if (sourceW > 0) {
          final double sourceH = d.getIntrinsicHeight();
          // The width spec stays as given; the height becomes available width times the drawable's
          // height-to-width ratio, e.g. 480 * 300 / 400 = 360, plus vertical padding.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int)(0.5 + maxWidth * sourceH / sourceW) + paddingY, MeasureSpec.EXACTLY);
        } else {
          // Abort, not a real drawable!
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          
          return;
        }
      } else if (matchHeight && !matchWidth) {
        final double sourceH = d.getIntrinsicHeight();
        if (sourceH > 0) {
          final double sourceW = d.getIntrinsicWidth();
          // Mirror of the width case: available height times the drawable's width-to-height ratio,
          // plus horizontal padding.
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int)(0.5 + maxHeight * sourceW / sourceH) + paddingX, MeasureSpec.EXACTLY);
        } else {
          // Abort, not a real drawable!
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          
          return;
        }
      }
    }
    // Reached with no drawable, with no match flag, or after a spec was rewritten; ImageView
    // measures with whatever specs are now set.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
