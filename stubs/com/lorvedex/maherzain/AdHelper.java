package com.lorvedex.maherzain;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad
 * container empty and hidden, so the screens run as they would with no ad to show.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void attachBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(android.view.View.GONE);
        }
    }

    public static void refresh() {
    }
}
