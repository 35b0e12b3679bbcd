package com.mivorio.dev519044.app753594;

import android.content.Context;

/** The application's name. */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Throws Resources.NotFoundException when resId, such as a labelRes of 0, names no string.
     */
    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
