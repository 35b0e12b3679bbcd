/*
 * Each lookup resolves one attribute against the context's theme through a one-element TypedArray,
 * which is recycled in finally even when the read throws. An unset colour reads as 0 and an unset
 * resource as 0. obtainStyle returns a wrapper whose theme applies the style, so lookups made on
 * that wrapper see it.
 */
package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource an attribute names, 0 when it names none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context obtainStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabled alpha. */
    static int getSecondaryTextColor(Context context, int activeColor) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // The unsigned shift keeps the alpha in 0..255. For example, 0xFF202020 with alpha 0.5
        // gives round(127.5) = 128 = 0x80, so the result is 0x80202020.
        int dimmed = Math.round((activeColor >>> 24) * alpha);
        return (dimmed << 24) | (activeColor & 0x00ffffff);
    }
}
