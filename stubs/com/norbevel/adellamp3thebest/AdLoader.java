package com.norbevel.adellamp3thebest;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad
 * layout empty, so the screens run as they would with no ad to show.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
        }
    }

    static void refresh() {
    }
}
