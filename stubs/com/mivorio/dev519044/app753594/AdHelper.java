// Stand-in for the ad network's helper, whose library the app cannot have: it loads nothing and
// leaves the ad container empty.
package com.mivorio.dev519044.app753594;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void reset() {
    }
}
