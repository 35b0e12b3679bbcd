/*
 * An ImageView that tints its image through a color filter taken from a tint ColorStateList, using
 * SRC_IN unless another mode is given. initTint reads the list from XML and applies it.
 * drawableStateChanged reapplies the color when the list is stateful, so the tint follows states
 * such as pressed. setImageTintList replaces the list and mode in code, or clears the filter when
 * given null.
 */
package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha but replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTint(context, attrs, defStyleAttr);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                // The tint attribute is read as a resource id first, so AppCompat can resolve
                // theme-aware color lists; otherwise it is read directly as a color or list.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // getResourceId returns 0 when the attribute is absent or is not a resource
                // reference; in that case the value is read directly as a color.
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                tintList = tintResId != 0 ?
                        AppCompatResources.getColorStateList(context, tintResId) :
                        a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
                // NOP
            }
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // The color is picked for the view's current drawable state; if no state matches, it
            // falls back to 0, which is fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has one color for every state, so reapplying it on each state change
        // would be pointless.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setImageTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // The mode is stored even when the list is null, so a later state change uses it once a
        // list is set again.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

}
