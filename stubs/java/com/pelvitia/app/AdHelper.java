package com.pelvitia.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service wrapper: the ad service is not part of this project, so no ad is
 * loaded and the ad layout stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
